package media

import com.example.im_camera.camera.activities.CameraActivity
import helpers.StorageHelper

/**
 * Reports the capture side's failures back on the camera screen.
 */
class CaptureCallbacks(val activity: CameraActivity) {
    fun onError(error: Exception) {
        activity.runOnUiThread { StorageHelper.showError(activity, error) }
    }
}
