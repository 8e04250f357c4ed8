package vibration

object VibrationPatterns {
    /** The call ring's vibration: one second on, one second off, for half a minute. */
    @JvmField
    val WAVEFORM = LongArray(31) { if (it == 0) 0L else 1000L }
}
