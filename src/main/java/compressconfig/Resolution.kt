package compressconfig

/** The size of the compressed video, in pixels. */
data class Resolution(val width: Double, val height: Double)
