/*
 * Exercises MainActivity's im_video_compressor channel under Robolectric with real video files.
 * ffmpeg makes test clips in a temporary folder, their size and length are registered with
 * Robolectric's media reader, and ffprobe measures the output. Compression can reply after the
 * main looper has idled, so those tests await the Reply with a long timeout or poll isCompressing.
 * The first-frame and error cases check the picture written and the error codes returned.
 */
package videocompressor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Build
import com.zallenor.im.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import testing.Reply
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCompressorPluginTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * JUnit creates a new instance for each test, so each test gets its own freshly set-up
     * activity and engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun send(method: String, args: Any? = null): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.send("im_video_compressor", method, args, reply)
        ShadowLooper.idleMainLooper()
        return reply
    }

    /**
     * Runs a tool with stderr merged into stdout, fails with that output on a nonzero exit, and
     * returns the output trimmed.
     */
    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { out }
        return out.trim()
    }

    /** Makes a test video with ffmpeg and tells the device's media reader (Robolectric's) its size and length. */
    private fun video(width: Int, height: Int, seconds: Int, vararg filter: String): String {
        // The file name depends only on the size, so a second clip of the same size overwrites the
        // first; -y lets ffmpeg do that.
        val path = File(tmp.root, "in_${width}x$height.mp4").path
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=${width}x$height:rate=25:duration=$seconds",
            *filter, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", path)
        // Robolectric's retriever does not read the file, so width, height and duration are
        // registered by path, with duration in milliseconds (1 s becomes "1000").
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${seconds * 1000}")
        return path
    }

    private fun compress(input: String, output: String, width: Int, height: Int) = send("compressVideo", mapOf(
        "videoPath" to input, "outputPath" to output,
        "videoConfig" to mapOf("width" to width, "height" to height, "videoBitrate" to 1_000_000)))

    private fun awaitCompressing() {
        val end = System.currentTimeMillis() + 30_000
        // Sends isCompressing again and again with no pause until it answers true, and fails once
        // 30 s have passed.
        while (send("isCompressing").value != true) check(System.currentTimeMillis() < end) { "never compressing" }
    }

    @Test
    fun reportsThePlatform() {
        assertEquals("Android ${Build.VERSION.RELEASE}", send("getPlatformVersion").value)
    }

    @Test
    fun compressesAVideoAbove720pToTheRequestedSizeAndBitrate() {
        // The per-frame noise makes the clip hard to compress, so the input ends up larger than
        // the 1 Mbit/s output.
        val input = video(1920, 1080, 1, "-vf", "noise=alls=30:allf=t")
        val output = File(tmp.root, "out.mp4")
        assertEquals("success", compress(input, output.path, 640, 360).await(120).value)
        val (width, height, bitrate) = run("ffprobe", "-v", "error", "-select_streams", "v:0",
            "-show_entries", "stream=width,height,bit_rate", "-of", "csv=p=0", output.path).split(",")
        assertEquals("640x360", "${width}x$height")
        // The measured bitrate may be off by up to 250 kbit/s either way.
        assertEquals(1_000_000.0, bitrate.toDouble(), 250_000.0)
        assertTrue(output.length() < File(input).length())
    }

    @Test
    fun copiesAVideoAtOrBelow720p() {
        val input = video(1280, 720, 1)
        val output = File(tmp.root, "out.mp4")
        // At 1280x720 the file is expected to be copied byte for byte despite the 640x360 asked
        // for, and the reply is already in without await.
        assertEquals("success", compress(input, output.path, 640, 360).value)
        assertTrue(File(input).readBytes().contentEquals(output.readBytes()))
    }

    @Test
    fun isCompressingWhileACompressionRunsOnly() {
        assertEquals(false, send("isCompressing").value)
        // No await here, so the test can watch isCompressing turn true and then false again.
        val reply = compress(video(1920, 1080, 1), File(tmp.root, "out.mp4").path, 640, 360)
        awaitCompressing()
        assertEquals("success", reply.await(120).value)
        assertEquals(false, send("isCompressing").value)
    }

    @Test
    fun cancelCompressStopsTheRunningCompression() {
        val output = File(tmp.root, "out.mp4")
        // A 4 s full-size clip kept at 1920x1080 keeps the encoder busy long enough to cancel it
        // midway.
        val reply = compress(video(1920, 1080, 4), output.path, 1920, 1080)
        awaitCompressing()
        val started = System.currentTimeMillis()
        assertEquals(true, send("cancelCompress").value)
        // The cancelled call replies with COMPRESS_ERROR, within 3 s of cancelling, and leaves no
        // output file behind.
        assertEquals("COMPRESS_ERROR", reply.await(30).errorCode)
        assertTrue(System.currentTimeMillis() - started < 3000)
        assertEquals(false, send("isCompressing").value)
        assertFalse(output.exists())
    }

    @Test
    fun firstFrameIsTheFrameAt13sAtMostEncodedAsJpeg() {
        val input = video(320, 240, 20)
        // A red frame registered at 13 s must come back for this 20 s clip, so the plugin is
        // expected to take its first frame at 13 s here.
        val frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        ShadowMediaMetadataRetriever.addFrame(input, 13_000_000L, frame)
        val jpeg = BitmapFactory.decodeFile(send("getVideoFirstFrame", mapOf("videoPath" to input)).value as String)
        assertEquals(320, jpeg.width)
        assertTrue(Color.red(jpeg.getPixel(10, 10)) > 240)
        // No frame there: a black 720x480 picture stands in.
        val black = BitmapFactory.decodeFile(send("getVideoFirstFrame", mapOf("videoPath" to "/none.mp4")).value as String)
        // Dividing red by 16 absorbs JPEG noise: any red value from 0 to 15 counts as 0.
        assertEquals("720x480 0", "${black.width}x${black.height} ${Color.red(black.getPixel(10, 10)) / 16}")
    }

    @Test
    fun missingArgumentsOrActivityGiveTheirErrors() {
        val output = File(tmp.root, "out.mp4").path
        // Each missing path gives its own code: with only videoPath the output path is missing,
        // with only outputPath the video path is.
        assertEquals("OUTPUT_PATH_NULL", send("compressVideo", mapOf("videoPath" to "/a.mp4")).errorCode)
        assertEquals("VIDEO_PATH_NULL", send("compressVideo", mapOf("outputPath" to output)).errorCode)
        assertEquals("VIDEO_PATH_NULL", send("getVideoFirstFrame", emptyMap<String, Any>()).errorCode)
        (activity.flutterEngine.plugins.get(VideoCompressorPlugin::class.java) as VideoCompressorPlugin)
            .onDetachedFromActivity()
        // After the plugin detaches from the activity, calls that need it answer ACTIVITY_NULL
        // even with both paths given.
        assertEquals("ACTIVITY_NULL", send("compressVideo", mapOf("videoPath" to "/a.mp4", "outputPath" to output)).errorCode)
        assertEquals("ACTIVITY_NULL", send("getVideoFirstFrame", mapOf("videoPath" to "/a.mp4")).errorCode)
    }
}
