package common

/** True while a compression may run; the transcoder stops when it turns false (cancelCompress). */
object CompressionState {
    @Volatile
    @JvmField
    var isRunning = false
}
