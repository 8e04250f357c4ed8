/*
 * Finishes a CameraX photo capture and resumes a suspended coroutine with whether it succeeded.
 * After a save, a changed colour matrix from the shared ActivityBinding is burned into the image
 * by redrawing it and overwriting the file as JPEG. Then, if the capture options ask for location,
 * the current fix is fetched and written into the file's EXIF. The continuation gets false on
 * capture error and otherwise true, even when the rewrite or EXIF write hits an IOException or no
 * location is found.
 */
package app.camera

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.location.Location
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CancellableContinuation
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.resume

class PhotoSaveCallback(val state: ActivityBinding, val continuation: CancellableContinuation<Boolean>, val outputOptions: ImageCapture.OutputFileOptions): ImageCapture.OnImageSavedCallback {
    override fun onError(exception: ImageCaptureException) {
        continuation.resume(false)
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        if (state.colorMatrix != null && state.previousColorMatrix != state.colorMatrix) {
            // Built from the file path before the rewrite; its G() runs only once the new JPEG is
            // written without an IOException.
            val savedImage = J0.h_2(outputFileResults.savedUri!!.path!!)

            val bitmap =
                BitmapFactory.decodeFile(outputFileResults.savedUri?.path)

            // BitmapFactory returns an immutable bitmap, so the filtered drawing goes onto a fresh
            // ARGB_8888 bitmap of the same size.
            val result = Bitmap.createBitmap(
                bitmap.width,
                bitmap.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(result)

            val paint = Paint()

            // ColorMatrixColorFilter reads this as a 4x5 row-major matrix, so it needs at least 20
            // values.
            val matrix = state.colorMatrix!!.map { it.toFloat() }.toFloatArray()
            val filter = ColorMatrixColorFilter(matrix)
            paint.colorFilter = filter

            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            try {
                FileOutputStream(outputFileResults.savedUri?.path).use { out ->
                    result.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }

                savedImage.G()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        if (state.captureOptions.useLocation) {
            val onLocation: (Location?) -> Unit = onLocation@{ location ->
                if (location == null) {
                    continuation.resume(true)
                    return@onLocation
                }

                // The photo is already saved, so the fix is written into the saved file's EXIF.
                try {
                    ExifInterface(outputFileResults.savedUri!!.path!!).apply { setGpsInfo(location); saveAttributes() }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                continuation.resume(true)
            }

            if (ActivityCompat.checkSelfPermission(state.activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A cached fix up to 10 seconds old is accepted; the request sets no time limit of
                // its own, leaving the shared cancellation token to stop a lookup early.
                val request = CurrentLocationRequest.Builder()
                    .setMaxUpdateAgeMillis(10000L)
                    .setGranularity(Granularity.GRANULARITY_PERMISSION_LEVEL)
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setDurationMillis(Long.MAX_VALUE)
                    .build()

                state.fusedLocationClient
                    .getCurrentLocation(request, state.cancellationTokenSource.token)
                    // A failed or cancelled lookup has no result and counts as no location.
                    .addOnCompleteListener { onLocation(if (it.isSuccessful) it.result else null) }
                // The listener resumes the continuation later; returning here keeps the
                // fallthrough below from resuming it a second time.
                return
            }

            // Without the location permission the photo is finished without a location
            onLocation(null)
        } else if (continuation.isActive) {
            // Without location, the continuation is resumed with true only while it is still
            // active.
            continuation.resume(true)
        }
    }
}
