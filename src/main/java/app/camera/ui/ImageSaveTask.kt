/*
 * Processes one captured ImageProxy and closes it when done through use, even if conversion or
 * saving throws. For a BitmapMediaOutput, the image is converted to a Bitmap, run through
 * BitmapTransform and handed with the owner to an ActionRunnable on the UI thread. For any other
 * output, it builds an ImageSaveRequest from the quality and metadata preferences and runs it in
 * place. The saved Uri is reported through a CameraStateCallback in Uri mode, and failures go to
 * the owner's handleImageCaptureError.
 */
package app.camera.ui

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import app.bridge2.ActionRunnable
import camera.helpers.BitmapTransform
import camera.helpers.ImageConverter
import camera.helpers.ImageSaveRequest
import output.BitmapMediaOutput
import output.MediaOutput

class ImageSaveTask(
    val image: ImageProxy,
    val saver: MediaOutput,
    val owner: CameraController,
    val metadata: ImageCapture.Metadata
) : () -> Unit {
    override fun invoke() {
        image.use { imageProxy ->
            if (saver is BitmapMediaOutput) {
                val transformedBitmap = BitmapTransform.transform(
                    ImageConverter.toBitmap(imageProxy)
                )
                owner.activity.runOnUiThread(ActionRunnable(17, owner, transformedBitmap))
            } else {
                // Quality falls back to 70 when the preference has never been set.
                val quality = owner.preferences.prefs.getInt("photo_quality", 70)
                val saveMetadata = owner.preferences.prefs.getBoolean("save_photo_metadata", true)
                val callback = CameraStateCallback(owner, 1)
                val errorCallback = owner::handleImageCaptureError
                val saveRequest = ImageSaveRequest(imageProxy,
                                                   saver,
                                                   metadata,
                                                   quality,
                                                   saveMetadata,
                                                   callback,
                                                   errorCallback,
                                                   owner.activity)
                // Saved before use closes the image; this task already runs on the background thread.
                saveRequest.invoke()
            }
        }
    }
}
