/*
 * Keeps a context, a new byte cache and a two-thread pool for each instance. Its stateless helpers
 * work on thumbnails: JPEG compression, a cache key string built from a path and render settings,
 * and a center-crop draw onto a target bitmap.
 */
package app.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect

import app.cache.ByteCache

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Built with a context (kind 5, the video sticker editor's thumbnails): holds that context, the
 * byte cache and the 2-thread pool the thumbnails are made on.
 */
class ScopedHolder {
    @JvmField
    val kind: Int

    @JvmField
    val context: Context

    @JvmField
    val cache: ByteCache

    @JvmField
    val executor: ExecutorService

    /**
     * Each call makes its own ByteCache and its own fixed pool of two threads, so two instances
     * share neither.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        this.context = context
        cache = ByteCache()
        executor = Executors.newFixedThreadPool(2)
    }

    companion object {
        @JvmStatic
        fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            // Quality is raised to at least 85, so 60 becomes 85 and 95 stays 95. The key from
            // cacheKey still carries the unclamped value.
            val max = Math.max(quality, 85)
            bitmap.compress(Bitmap.CompressFormat.JPEG, max, stream)
            return stream.toByteArray()
        }

        @JvmStatic
        fun cacheKey(path: String, rotation: Int, size: PointF, quality: Int): String {
            // With path hash 12345, rotation 90, size 320.7 x 240.2 and quality 80, the key is
            // "12345_90_320x240_80". Fractions are cut off, and paths whose hash codes collide
            // share a key.
            return path.hashCode().toString() + "_" + rotation + "_" + size.x.toInt() + "x" + size.y.toInt() + "_" + quality
        }

        // Draws the source scaled to fill the target, cropping the overflow equally on both sides.
        @JvmStatic
        fun drawCenterCrop(source: Bitmap, target: Bitmap, width: Int, height: Int) {
            val aspect = source.width.toFloat() / source.height
            val targetWidth = width.toFloat()
            val targetHeight = height.toFloat()
            val canvas = Canvas(target)
            val paint = Paint()
            paint.isFilterBitmap = true
            paint.isAntiAlias = true
            val sourceRect = Rect(0, 0, source.width, source.height)
            val destinationRect: Rect
            // When the source is wider than the target, the height fits and the width overflows. A
            // 1920x1080 source into 100x100 has aspect 1.78 > 1, scaledWidth 177.8 and offset
            // 38.9, giving destination Rect(-38, 0, 138, 100). The else branch does the same
            // vertically.
            if (aspect > targetWidth / targetHeight) {
                val scaledWidth = targetHeight * aspect
                val offset = (scaledWidth - targetWidth) / 2
                destinationRect = Rect((-offset).toInt(), 0, (scaledWidth - offset).toInt(), height)
            } else {
                val scaledHeight = targetWidth / aspect
                val offset = (scaledHeight - targetHeight) / 2
                destinationRect = Rect(0, (-offset).toInt(), width, (scaledHeight - offset).toInt())
            }
            canvas.drawBitmap(source, sourceRect, destinationRect, paint)
        }
    }
}
