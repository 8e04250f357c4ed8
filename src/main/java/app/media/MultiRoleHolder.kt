/*
 * Picks where captured media goes. photoOutput and prepareRecording both try the caller's uri
 * first. For photos only, a failure there falls through to the next option; prepareRecording does
 * not catch errors. Without a uri, a photo becomes a bitmap when isVideoCapture is set. Otherwise
 * each goes to a new MediaStore entry named by its prefix and the local time, for example "IMG_"
 * followed by yyyyMMdd_HHmmss_SSS.
 */
package app.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.camera.video.FileDescriptorOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import media.CaptureCallbacks
import output.BitmapMediaOutput
import output.MediaOutput
import output.MediaStoreOutput
import output.OutputStreamMediaOutput
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Decides where captured media goes: the caller's EXTRA_OUTPUT Uri, a bitmap for a capture intent
 * without one, or else a new MediaStore entry (DCIM/Camera).
 */
class MultiRoleHolder(
    val context: Context,
    val activityCallbacks: CaptureCallbacks,
    val uri: Uri?,
    val isVideoCapture: Boolean,
) {

    fun photoOutput(): MediaOutput {
        if (uri != null) {
            // If the stream cannot be opened, the error goes to onError and the code falls through
            // to the bitmap or MediaStore output below.
            try {
                return OutputStreamMediaOutput(context.contentResolver.openOutputStream(uri)!!, uri)
            } catch (e: Exception) {
                activityCallbacks.onError(e)
            }
        }
        if (isVideoCapture) return BitmapMediaOutput()
        return MediaStoreOutput(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values("IMG", "image/jpeg"))
    }

    fun prepareRecording(recorder: Recorder): PendingRecording {
        if (uri != null) {
            // Unlike photoOutput, this does not catch errors, so a failed or null descriptor
            // throws to the caller.
            val descriptor = context.contentResolver.openFileDescriptor(uri, "w")!!
            return recorder.prepareRecording(context, FileDescriptorOutputOptions.Builder(descriptor).build())
        }
        val options = MediaStoreOutputOptions.Builder(context.contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            .setContentValues(values("VID", "video/mp4"))
            .build()
        return recorder.prepareRecording(context, options)
    }

    private fun values(prefix: String, mimeType: String) = ContentValues().apply {
        // The millisecond part keeps names distinct between captures taken in the same second.
        val time = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        put(MediaStore.MediaColumns.DISPLAY_NAME, "${prefix}_$time")
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // RELATIVE_PATH is set only from Android Q onwards; older versions get no relative path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
        }
    }
}
