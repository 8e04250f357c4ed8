package compressconfig

/** Where compressed videos are kept. */
enum class SaveLocation {
    pictures,
}
