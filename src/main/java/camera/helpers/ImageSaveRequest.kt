/*
 * Saves a JPEG capture by re-encoding it at the requested quality into a temporary file in the
 * cache directory. When asked, it copies chosen EXIF tags and the capture's location onto that
 * file. It then streams the file to either a MediaStore entry or a given output stream. Success
 * reports the resulting Uri, and any exception becomes an ERROR_FILE_IO capture error; the
 * temporary file is deleted either way.
 */
package camera.helpers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.exifinterface.media.ExifInterface
import output.MediaOutput
import output.MediaStoreOutput
import output.OutputStreamMediaOutput
import java.io.ByteArrayInputStream
import java.io.File

/**
 * Writes a JPEG capture to its output at the given quality, keeping the EXIF metadata when asked,
 * then reports the saved Uri (or the error).
 */
class ImageSaveRequest(
    val image: ImageProxy,
    val saver: MediaOutput,
    val metadata: ImageCapture.Metadata,
    val quality: Int,
    val saveMetadata: Boolean,
    val onSaved: (Any?) -> Unit,
    val onError: (ImageCaptureException) -> Unit,
    val activity: Activity,
) {
    operator fun invoke() {
        val temp = File.createTempFile("capture", ".jpg", activity.cacheDir)
        try {
            val bytes = ImageConverter.jpegBytes(image)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // Re-encoding drops the original EXIF, so the tags are copied back afterwards from the
            // untouched capture bytes.
            temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            if (saveMetadata) {
                val source = ExifInterface(ByteArrayInputStream(bytes))
                val target = ExifInterface(temp)
                // Tags absent from the capture are skipped rather than written empty.
                for (tag in listOf(ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL)) {
                    source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
                }
                metadata.location?.let { target.setGpsInfo(it) }
                target.saveAttributes()
            }
            val uri: Uri = when (saver) {
                is MediaStoreOutput -> {
                    // A failed insert or stream open throws here and is reported through onError
                    // like any other failure.
                    val inserted = activity.contentResolver.insert(saver.contentUri, saver.contentValues)!!
                    activity.contentResolver.openOutputStream(inserted)!!.use { out -> temp.inputStream().use { it.copyTo(out) } }
                    inserted
                }
                is OutputStreamMediaOutput -> {
                    saver.outputStream.use { out -> temp.inputStream().use { it.copyTo(out) } }
                    saver.uri
                }
                else -> throw IllegalArgumentException("Unknown output $saver")
            }
            onSaved(uri)
        } catch (e: Exception) {
            onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message ?: "Cannot save the photo", e))
        } finally {
            // This runs after both success and error, so no temporary capture is left in the
            // cache.
            temp.delete()
        }
    }
}
