/*
 * Turns device orientation readings into rotations, in one of two modes chosen by the constructor.
 * Activity mode (0) maps the angle to a code of 0, 1 or 2 and animates five control icons to
 * match. It records the result in iconRotation and orientationCode, and it disables the activity's
 * stored listener once the activity is destroyed. Controller mode (2) maps the angle to a Surface
 * rotation and applies it to the preview, image capture and video capture use cases. Both modes
 * act only when the computed value differs from the stored one, so repeated readings neither
 * restart the animations nor reconfigure the capture.
 */
package camera.handlers

import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.Surface
import app.camera.ui.CameraController
import com.example.im_camera.camera.activities.CameraActivity

class DeviceOrientationListener : OrientationEventListener {

    private val mode: Int
    private val target: Any

    /**
     * The controller path is mode 2; the activity path is mode 0 and falls into the first branch.
     */
    constructor(controller: CameraController, activity: CameraActivity) : super(activity, SensorManager.SENSOR_DELAY_NORMAL) {
        mode = 2
        target = controller
    }

    constructor(activity: CameraActivity) : super(activity, SensorManager.SENSOR_DELAY_NORMAL) {
        mode = 0
        target = activity
    }

    override fun onOrientationChanged(orientation: Int) {
        when (mode) {
            0 -> {
                val activity = target as CameraActivity
                if (activity.isDestroyed) {
                    activity.mOrientationEventListener.disable()
                } else {
                    // Angles outside both ranges, including ORIENTATION_UNKNOWN (-1), give code 0.
                    // For example, 100° gives code 2 and rotates the icons to -90, while 250°
                    // gives code 1 and rotates them to 90.
                    val rotation = when {
                        orientation in 75..134 -> 2
                        orientation in 225..289 -> 1
                        else -> 0
                    }
                    if (rotation != activity.orientationCode) {
                        val degree = when (rotation) {
                            1 -> 90
                            2 -> -90
                            else -> 0
                        }

                        val views = listOf(
                            activity.toggleCamera,
                            activity.shutter,
                            activity.iconClose,
                            activity.flashOn,
                            activity.flashOff
                        )
                        for (view in views) {
                            view.animate().rotation(degree.toFloat()).start()
                        }
                        activity.iconRotation = degree
                        activity.orientationCode = rotation
                    }
                }
            }
            else -> {
                val controller = target as CameraController
                if (orientation != ORIENTATION_UNKNOWN) {
                    // The quadrants are centred on 90° steps: 90 gives ROTATION_270, 270 gives
                    // ROTATION_90, and 315–359 and 0–44 give ROTATION_0.
                    val rotation = when (orientation) {
                        in 45..134 -> Surface.ROTATION_270
                        in 135..224 -> Surface.ROTATION_180
                        in 225..314 -> Surface.ROTATION_90
                        else -> Surface.ROTATION_0
                    }
                    if (controller.currentRotation != rotation) {
                        // The safe calls skip any use case that is still null. currentRotation is
                        // updated regardless, so a use case created later does not pick up this
                        // rotation through this path.
                        controller.preview?.setTargetRotation(rotation)
                        controller.imageCapture?.setTargetRotation(rotation)
                        controller.videoCapture?.setTargetRotation(rotation)
                        controller.currentRotation = rotation
                    }
                }
            }
        }
    }
}
