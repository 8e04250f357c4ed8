package camera.helpers

import android.graphics.Bitmap

object BitmapTransform {
    private const val MAX_SIDE = 512

    /**
     * Scales the bitmap down to a thumbnail small enough for a result Intent's "data" extra.
     */
    fun transform(bitmap: Bitmap): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= MAX_SIDE) return bitmap
        val scale = MAX_SIDE.toFloat() / side
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
    }
}
