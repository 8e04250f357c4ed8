/*
 * Reacts to one of two event kinds, chosen by the actionType fixed at construction. With 0, the
 * argument is treated as a CameraState: the front/back toggle is shown or hidden while the camera
 * opens, and a long toast is shown for recognised errors. With any other value, the argument is
 * treated as a saved image Uri and handed, with the owner, to an ActionRunnable on the UI thread.
 * The argument goes through an `as` cast, so a value of the wrong type for the mode throws
 * ClassCastException.
 */
package app.camera.ui

import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import app.bridge2.ActionRunnable

/**
 * Handles camera state changes and saved image URIs.
 * @param owner The associated `CameraController`.
 * @param actionType `0` for camera state, any other value for a saved image URI.
 */
class CameraStateCallback(val owner: CameraController, val actionType: Int) : (Any?) -> Unit {

    override fun invoke(arg: Any?) {
        when (actionType) {
            0 -> {
                val cameraState = arg as CameraState
                val error = cameraState.error
                // An error takes precedence: when the state carries one, its type is ignored and
                // only the error code decides which toast appears.
                if (error == null) {
                    when (cameraState.type) {
                        CameraState.Type.OPENING, CameraState.Type.OPEN -> {
                            val activity = owner.activity
                            // The toggle is only shown when both a front and a back camera exist
                            var available = owner.cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) == true
                            // The back camera is queried only when a front one exists; a null
                            // provider leaves available false.
                            if (available) {
                                available = owner.cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) == true
                            }
                            activity.toggleCamera.visibility = if (available) View.VISIBLE else View.GONE
                        }
                        CameraState.Type.PENDING_OPEN, CameraState.Type.CLOSING, CameraState.Type.CLOSED -> Unit
                    }
                } else {
                    val activity = owner.activity
                    // Codes not listed here produce no toast, and both in-use codes share one
                    // message.
                    when (cameraState.error?.code) {
                        CameraState.ERROR_MAX_CAMERAS_IN_USE, CameraState.ERROR_CAMERA_IN_USE -> {
                            Toast.makeText(activity, 2131886255, Toast.LENGTH_LONG).show()
                        }
                        CameraState.ERROR_CAMERA_FATAL_ERROR -> {
                            Toast.makeText(activity, 2131886258, Toast.LENGTH_LONG).show()
                        }
                        CameraState.ERROR_STREAM_CONFIG -> {
                            Toast.makeText(activity, 2131886252, Toast.LENGTH_LONG).show()
                        }
                        CameraState.ERROR_CAMERA_DISABLED -> {
                            Toast.makeText(activity, 2131886253, Toast.LENGTH_LONG).show()
                        }
                        CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> {
                            Toast.makeText(activity, 2131886254, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            else -> {
                val savedUri = arg as Uri
                owner.activity.runOnUiThread(ActionRunnable(18, owner, savedUri))
            }
        }
    }
}
