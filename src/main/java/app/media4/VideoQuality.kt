package app.media4

/** The compression quality asked for. */
enum class VideoQuality {
    MEDIUM,
}
