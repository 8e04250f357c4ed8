/*
 * Runs one of two camera-result actions chosen by kind. Kind 17 handles a captured Bitmap and kind
 * 18 hands back a saved Uri. Each first posts a CameraUiRunnable to the activity's UI thread
 * before doing anything else.
 */
package app.bridge2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import app.camera.ui.CameraController
import camera.handlers.CameraUiRunnable

/**
 * Runnable shared by many call sites; [kind] selects the action, which casts [target] and
 * [payload] to the types it needs.
 */
class ActionRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            17 -> {
                val controller = target as CameraController
                val bitmap = payload as Bitmap?
                val activity = controller.activity
                activity.runOnUiThread(CameraUiRunnable(activity, 1))
                if (bitmap != null) {
                    // A bitmap is sent back as the "data" extra only when the activity was started
                    // for image capture. Otherwise a non-null bitmap leads to nothing further
                    // here.
                    if (activity.isImageCaptureIntent) {
                        val intent = Intent()
                        intent.putExtra("data", bitmap)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                    }
                } else {
                    // A null bitmap gives a long toast instead of any result.
                    Toast.makeText(controller.activity, 2131886482, Toast.LENGTH_LONG).show()
                }
            }
            18 -> {
                val controller = target as CameraController
                val uri = payload as Uri
                val activity = controller.activity
                activity.runOnUiThread(CameraUiRunnable(activity, 1))
                // The uri path never checks for null and always returns the result through the
                // activity.
                activity.returnResult(uri)
            }
        }
    }
}
