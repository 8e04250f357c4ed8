package vibration

object VibrationPatterns {
    /** The call ring's vibration: one second on, one second off, ten times. */
    @JvmField
    val WAVEFORM = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
        1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)
}
