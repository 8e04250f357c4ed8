package timer

/**
 * Self-timer of the photo shutter, stored as its ordinal under "timer_mode".
 */
enum class TimerMode(val durationMillis: Long) {
    OFF(0L),
    SECONDS_3(3000L),
    SECONDS_5(5000L),
    SECONDS_10(10000L),
}
