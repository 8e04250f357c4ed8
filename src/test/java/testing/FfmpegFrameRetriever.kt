package testing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/**
 * Stand-in for the device's video decoder under Robolectric: a scaled frame is decoded from the
 * file by ffmpeg (the nearest frame at or after the time, fitted inside the size asked for).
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
    override fun getScaledFrameAtTime(timeUs: Long, option: Int, dstWidth: Int, dstHeight: Int): Bitmap? {
        val png = ProcessBuilder(
            "ffmpeg", "-v", "error", "-ss", "${timeUs / 1e6}", "-i", path, "-frames:v", "1",
            "-vf", "scale=$dstWidth:$dstHeight:force_original_aspect_ratio=decrease", "-f", "image2pipe", "-c:v", "png", "-"
        ).start().inputStream.use { it.readBytes() }
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }
}
