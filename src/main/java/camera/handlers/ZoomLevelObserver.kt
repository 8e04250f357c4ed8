/*
 * Shows the camera's current zoom ratio in tvZoom with one decimal place and an "X" suffix, so a
 * ratio of 1.5 displays as "1.5X".
 */
package camera.handlers

import androidx.camera.core.ZoomState
import androidx.lifecycle.Observer
import com.example.im_camera.camera.activities.CameraActivity
import java.text.DecimalFormat

class ZoomLevelObserver(
    private val activity: CameraActivity
) : Observer<ZoomState> {

    override fun onChanged(zoomState: ZoomState) {
        val ratio = zoomState.zoomRatio
        val formattedZoom = DecimalFormat("0.0").format(ratio)
        activity.tvZoom.text = "${formattedZoom}X"
    }
}
