package media

/**
 * One sound of [SoundPlayer]: its raw resource and pool ids. state: 0 not loaded, 1 loading,
 * 2 loading with a play waiting, 3 loaded. Each entry is its own lock.
 */
class PacketCategory(@JvmField val sound: Int) {
    @JvmField var state = 0
    @JvmField var soundId = 0
    @JvmField var streamId = 0
}
