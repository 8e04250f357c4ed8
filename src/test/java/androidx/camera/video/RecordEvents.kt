package androidx.camera.video

import android.net.Uri
import java.io.File

/**
 * The recorder's events as CameraX hands them to the listener (their factories are package-private).
 */
object RecordEvents {
    private val options = FileOutputOptions.Builder(File("video.mp4")).build()

    private fun stats(seconds: Long) =
        RecordingStats.of(seconds * 1_000_000_000L, 0L, AudioStats.of(AudioStats.AUDIO_STATE_DISABLED, null, 0.0, 0L))

    fun start(): VideoRecordEvent = VideoRecordEvent.start(options, stats(0))

    fun status(seconds: Long): VideoRecordEvent = VideoRecordEvent.status(options, stats(seconds))

    fun finalize(uri: Uri): VideoRecordEvent = VideoRecordEvent.finalize(options, stats(5), OutputResults.of(uri))

    fun failed(error: Int): VideoRecordEvent =
        VideoRecordEvent.finalizeWithError(options, stats(1), OutputResults.of(Uri.EMPTY), error, RuntimeException("test"))

    /** A recording of [recorder] that is already finalized, as after start-up failure. */
    fun recording(recorder: Recorder) = Recording(recorder, 1L, options, false, true)
}
