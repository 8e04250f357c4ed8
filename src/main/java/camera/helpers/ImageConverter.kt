/*
 * Reads a JPEG camera capture's bytes from its first plane and decodes them into an upright
 * Bitmap.
 */
package camera.helpers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.camera.core.ImageProxy

object ImageConverter {
    fun jpegBytes(image: ImageProxy): ByteArray {
        // Duplicating and rewinding reads the whole plane without moving the image's own buffer
        // position.
        val buffer = image.planes[0].buffer.duplicate()
        buffer.rewind()
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    /**
     * Decodes the JPEG capture and turns it upright by the image's rotation.
     */
    fun toBitmap(image: ImageProxy): Bitmap {
        val bytes = jpegBytes(image)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val rotation = image.imageInfo.rotationDegrees
        // A capture that is already upright is returned as decoded, with no extra copy.
        if (rotation == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
