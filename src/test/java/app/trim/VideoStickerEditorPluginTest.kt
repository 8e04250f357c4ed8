/*
 * Calls the im/video.sticker.editor channel through MainActivity's Flutter engine, using videos
 * made on the spot by the ffmpeg command. Trimmed results are measured with ffprobe, so both tools
 * must be on the host's PATH. Each test works in its own TemporaryFolder, which JUnit deletes
 * afterwards. The FfmpegFrameRetriever shadow is configured for every test in the class.
 */
package app.trim

import android.graphics.BitmapFactory
import com.zallenor.im.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testing.FfmpegFrameRetriever
import testing.Reply

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FfmpegFrameRetriever::class])
class VideoStickerEditorPluginTest {
    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Built lazily, so the activity is first set up when a test sends its first call.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun send(method: String, args: Map<String, Any?>): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.send("im/video.sticker.editor", method, args, reply)
        // The tests read value, errorCode or notImplemented from what Reply.await returns.
        return reply.await()
    }

    private fun ffmpeg(vararg args: String): String =
        ProcessBuilder("ffmpeg", "-v", "error", *args).redirectErrorStream(true).start()
            .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }

    /** A 3 s test picture with a tone, made at test time. */
    private fun video(): String {
        val file = File(dir.root, "in.mp4")
        // testsrc gives 3 s of 320x240 frames at 25 fps, and sine gives a 3 s tone. The result is
        // encoded as H.264 in yuv420p with AAC, and -shortest stops at the shorter input.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=3", "-f", "lavfi", "-i", "sine=duration=3",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.path)
        return file.path
    }

    @Test
    fun trimVideoWritesTheCutAndRepliesItsPath() {
        val out = File(dir.root, "cuts/out.mp4").path
        // startTime goes as a Double and endTime as an Int, so the plugin must accept either
        // number type. The cuts folder is not created by the test.
        val reply = send("trimVideo", mapOf("inputPath" to video(), "outputPath" to out, "startTime" to 0.5, "endTime" to 2))
        assertEquals(out, reply.value)
        val duration = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out)
            .start().inputStream.bufferedReader().readText().trim().toDouble()
        // 2 minus 0.5 gives an expected cut of 1.5 s, and ffprobe's format duration may differ
        // from it by up to 0.1 s.
        assertEquals(1.5, duration, 0.1)
    }

    @Test
    fun aVideoWithLongNotesIsTrimmedThoughFfmpegLogsThemAll() {
        val input = File(dir.root, "notes.mp4").path
        // Copies the streams unchanged but adds a 4000-line comment tag. The trim must still reply
        // with the output path even with that much metadata in the input.
        ffmpeg("-i", video(), "-c", "copy", "-metadata", "comment=" + (1..4000).joinToString("\n") { "line $it of the notes" }, input)
        val out = File(dir.root, "out.mp4").path
        assertEquals(out, send("trimVideo", mapOf("inputPath" to input, "outputPath" to out, "startTime" to 0, "endTime" to 1)).value)
    }

    @Test
    fun failingTrimRepliesTrimError() {
        // A text file named .mp4 cannot be decoded, so trimVideo answers with the TRIM_ERROR code.
        val bad = File(dir.root, "bad.mp4").apply { writeText("not a video") }.path
        val reply = send("trimVideo", mapOf("inputPath" to bad, "outputPath" to File(dir.root, "o.mp4").path, "startTime" to 0, "endTime" to 1))
        assertEquals("TRIM_ERROR", reply.errorCode)
    }

    @Test
    fun thumbnailsAreJpegsOfTheBarCell() {
        val reply = send("generateBottomBarThumbnails", mapOf("videoPath" to video(), "count" to 4, "containerWidth" to 40.0, "containerHeight" to 68.0))
        val thumbnails = reply.value as List<*>
        assertEquals(4, thumbnails.size)
        for (jpeg in thumbnails.map { it as ByteArray }) {
            // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF.toByte(), jpeg[0]); assertEquals(0xD8.toByte(), jpeg[1])
            // inJustDecodeBounds fills only outWidth and outHeight, without decoding the pixels.
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, size)
            // 30×51 dp at mdpi, floored at 90×153 px.
            assertEquals(90 to 153, size.outWidth to size.outHeight)
        }
    }

    @Test
    fun thumbnailsWithoutAVideoPathReplyInvalidArgument() {
        // Without videoPath the call fails with INVALID_ARGUMENT, even though count is given.
        assertEquals("INVALID_ARGUMENT", send("generateBottomBarThumbnails", mapOf("count" to 3)).errorCode)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // cropVideo is not a method of this channel, so the reply is not-implemented rather than
        // an error.
        assertTrue(send("cropVideo", emptyMap()).notImplemented)
    }
}
