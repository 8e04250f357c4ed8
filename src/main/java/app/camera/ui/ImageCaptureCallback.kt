/*
 * Handles the outcome of an in-memory image capture. On success it makes the shutter overlay
 * opaque and fades it out over 500 ms, plays the shutter sound if the "sound" preference (default
 * true) is on and no recording is running, and passes the image to schedule inside an
 * ImageSaveTask. On failure it posts a CameraUiRunnable to the UI thread and shows a long toast,
 * with a separate message for file I/O errors.
 */
package app.camera.ui

import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import camera.handlers.CameraUiRunnable
import camera.threading.schedule
import com.example.im_camera.camera.activities.CameraActivity
import media.SoundPlayer
import output.MediaOutput

class ImageCaptureCallback(
    val owner: CameraController,
    val saver: MediaOutput,
    val metadata: ImageCapture.Metadata
) : ImageCapture.OnImageCapturedCallback() {

    override fun onCaptureSuccess(image: ImageProxy) {
        val cameraActivity: CameraActivity = owner.activity
        cameraActivity.shutterAnimation.alpha = 1.0f
        cameraActivity.shutterAnimation.animate().alpha(0.0f).setDuration(500L).start()
        val shutterSound = owner.preferences.prefs.getBoolean("sound", true)
        if (shutterSound && !owner.isRecording()) {
            (owner.mediaSound.payload as SoundPlayer).play(SoundPlayer.shutter, null)
        }
        // The ImageProxy is not closed here; ImageSaveTask takes it over and closes it through
        // use.
        schedule(ImageSaveTask(image, saver, owner, metadata))
    }

    override fun onError(exception: ImageCaptureException) {
        owner.activity.runOnUiThread(CameraUiRunnable(owner.activity, 1))
        val imageError = exception.imageCaptureError
        val activity = owner.activity
        if (imageError == ImageCapture.ERROR_FILE_IO) {
            Toast.makeText(activity, 2131886484, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, 2131886482, Toast.LENGTH_LONG).show()
        }
    }
}
