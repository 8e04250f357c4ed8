package testing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Stand-in for the device's video decoder under Robolectric: frames are decoded from the file by
 * ffmpeg (the nearest frame at or after the time, fitted inside the size asked for), the video's
 * size and length are read by ffprobe. What a test set with addMetadata/addFrame comes first.
 */
@Implements(MediaMetadataRetriever::class)
class FfmpegFrameRetriever : ShadowMediaMetadataRetriever() {
    private var path: String? = null

    @Implementation
    override fun setDataSource(path: String) {
        this.path = path
        super.setDataSource(path)
    }

    @Implementation
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? =
        decode(timeUs, "scale=$dstWidth:$dstHeight:force_original_aspect_ratio=decrease")

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
        super.getFrameAtTime(timeUs, option) ?: decode(timeUs, "null")

    @Implementation
    override fun extractMetadata(keyCode: Int): String? {
        super.extractMetadata(keyCode)?.let { return it }
        val entry = when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> "stream=width"
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> "stream=height"
            MediaMetadataRetriever.METADATA_KEY_DURATION -> "format=duration"
            else -> return null
        }
        val value = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
            "-of", "default=nw=1:nk=1", path).decodeToString().trim()
        if (value.isEmpty()) return null
        return if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) "${(value.toDouble() * 1000).toLong()}" else value
    }

    private fun decode(timeUs: Long, filter: String): Bitmap? {
        val png = run("ffmpeg", "-v", "error", "-ss", "${timeUs / 1e6}", "-i", path, "-frames:v", "1",
            "-vf", filter, "-f", "image2pipe", "-c:v", "png", "-")
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    private fun run(vararg command: String?): ByteArray =
        ProcessBuilder(*command).start().inputStream.use { it.readBytes() }
}
