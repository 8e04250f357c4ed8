package media2

/**
 * Base of the capture targets in package output.
 */
abstract class MediaOutputBase
