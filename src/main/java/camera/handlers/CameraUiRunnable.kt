/*
 * Runs one of three UI updates on CameraActivity, picked by actionId. Id 0 marks the shutter
 * selected unless the activity is destroyed. Id 1 makes the shutter, preview and camera toggle
 * usable again. Any other id hides the keyboard.
 */
package camera.handlers

import helpers.hideKeyboard
import com.example.im_camera.camera.activities.CameraActivity

class CameraUiRunnable(
    private val activity: CameraActivity,
    private val actionId: Int
) : Runnable {

    override fun run() {
        when(actionId) {
            // シャッターを選択状態セット
            0 -> {
                if (!activity.isDestroyed) {
                    activity.shutter.isSelected = true
                }
            }
            // ボタンを再度有効化
            1 -> {
                activity.shutter.isClickable = true
                activity.previewView.isEnabled = true
                activity.toggleCamera.isClickable = true
            }
            // キーボードを隠す
            else -> hideKeyboard(activity)
        }
    }
}
