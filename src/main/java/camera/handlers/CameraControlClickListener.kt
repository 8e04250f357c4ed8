/*
 * Routes a click on a camera screen control to CameraActivity, choosing the behaviour by the
 * actionId fixed at construction. Id 1 closes the screen and id 2 starts a capture. Id 5 and every
 * unlisted id set the capture state to 0 or 1 and swap the flash icons to match. Id 0 flips the
 * lens, saves the choice to preferences, rebinds the camera and then refreshes the flash icons for
 * the new lens.
 */
package camera.handlers

import android.view.View
import androidx.camera.core.CameraSelector
import com.example.im_camera.camera.activities.CameraActivity

class CameraControlClickListener(
    private val activity: CameraActivity,
    private val actionId: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The else branch catches every id other than 0, 1, 2 and 5, so any such id turns the
        // flash state on.
        when(actionId) {
            // 閉じるボタン
            1 -> activity.finish()
            // 撮影ボタン
            2 -> activity.startCapture()
            // フラッシュボタン0
            5 -> {
                activity.flashOn.visibility = View.GONE
                activity.flashOff.visibility = View.VISIBLE
                activity.setCaptureState(0)
            }
            // 切り替えカメラボタン
            0 -> {
                // The controller must already exist when this button is clicked, because `!!`
                // throws a NullPointerException if it is null.
                val controller = activity.cameraController!!
                // The new selector is always the opposite of the current lens: a front camera
                // switches to back, and anything else switches to front.
                val lensFacing = if (controller.isFrontCamera) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                controller.cameraSelector = lensFacing
                // 1 = 背面カメラ, 0 = 前面カメラ
                val lensValue = if (lensFacing != CameraSelector.DEFAULT_FRONT_CAMERA) 1 else 0
                // Switching to the front lens stores 0 under "last_used_camera_lens", and
                // switching to the back lens stores 1.
                controller.preferences.prefs.edit()
                    .putInt("last_used_camera_lens", lensValue).apply()
                // The camera is rebound after the selector changes so that the new lens takes
                // effect. The icon check below runs after this call and reads isFrontCamera again.
                controller.bindCamera(true)
    
                // The front lens gets no flash icon at all; on the back lens, flash on shows "on"
                // and otherwise "off".
                if (activity.cameraController?.isFrontCamera == true) {
                    activity.flashOff.visibility = View.GONE
                    activity.flashOn.visibility = View.GONE
                } else {
                    if (activity.isFlashOn) {
                        activity.flashOff.visibility = View.GONE
                        activity.flashOn.visibility = View.VISIBLE
                    } else {
                        activity.flashOff.visibility = View.VISIBLE
                        activity.flashOn.visibility = View.GONE
                    }
                }
            }
            // フラッシュボタン1
            else -> {
                activity.flashOn.visibility = View.VISIBLE
                activity.flashOff.visibility = View.GONE
                activity.setCaptureState(1)
            }
        }
    }
}
