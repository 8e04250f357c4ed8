package app.errors

/**
 * All constructors pass straight to Exception; this class adds no state.
 */
abstract class BaseException : Exception {
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)

    // Only the sequence becomes the message; [type] is required but not kept.
    constructor(sequence: CharSequence?, type: String) : super(sequence?.toString())
}
