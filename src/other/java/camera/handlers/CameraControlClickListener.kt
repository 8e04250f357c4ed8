/*
 * Routes clicks by actionId: 3 goes through runWithPermission with code 4, 4 passes the current
 * capture mode to switchMode, and other ids do nothing.
 */
package camera.handlers

import android.view.View
import com.example.im_camera.camera.activities.CameraActivity

class CameraControlClickListener(
    private val actionId: Int,
    private val activity: CameraActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(actionId) {
            // アルバムボタン
            3 -> activity.runWithPermission(4, CameraActionCallback(activity, 2))
            // 写真・動画反転ボタン
            4 -> activity.cameraController?.let { it.switchMode(it.captureMode) }
        }
    }
}
