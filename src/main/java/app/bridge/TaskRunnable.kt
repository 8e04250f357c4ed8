/*
 * Runs one of two UI tasks chosen by kind: it binds a camera from a provider future to a
 * controller, or it toggles the secure window flag on the main activity and answers true on a
 * Flutter method-channel result. The typed constructors fix kind, 3 for the camera and 1 for the
 * flag, and the general constructor stores all four fields as given. run only reads these fields.
 */
package app.bridge

import android.view.WindowManager
import android.widget.Toast

import androidx.camera.lifecycle.ProcessCameraProvider

import app.camera.future.CameraProviderFuture
import app.camera.ui.CameraController
import com.zallenor.im.MainActivity
import com.zallenor.im.R

import io.flutter.plugin.common.MethodChannel

/**
 * Dispatches on kind: 1 sets the window flag, and any other value binds the camera.
 */
class TaskRunnable : Runnable {
    val kind: Int
    val target: Any?
    val argument: Any?
    val enabled: Boolean

    constructor(
        target: CameraProviderFuture,
        argument: CameraController,
        enabled: Boolean,
    ) : this(3, target, argument, enabled)

    constructor(
        enabled: Boolean,
        target: MainActivity,
        argument: MethodChannel.Result,
    ) : this(1, target, argument, enabled)

    constructor(kind: Int, target: Any?, argument: Any?, enabled: Boolean) {
        this.kind = kind
        this.target = target
        this.argument = argument
        this.enabled = enabled
    }

    override fun run() {
        // Any kind outside 0..2, such as the 3 set by the camera constructor, takes this branch.
        // Kinds 0 and 2 match neither branch and return without effect.
        if (kind !in 0..2) {
            val target = target as CameraProviderFuture
            val cameraController = argument as CameraController
            try {
                val cameraProvider: ProcessCameraProvider? = target.get()
                cameraController.cameraProvider = cameraProvider
                cameraController.prepare()
                // If get() yields null, this throws a NullPointerException, and the catch below
                // turns it into a toast like any other failure.
                cameraController.bind(cameraProvider!!)
                cameraController.setupCamera()
                cameraController.startPreview()
                return
            } catch (e: Exception) {
                // enabled only picks the message text. The exception is not rethrown, so the toast
                // is all the caller sees.
                val msg = if (enabled) R.string.camera_permission_required else R.string.camera_permission_denied
                Toast.makeText(cameraController.activity, msg, Toast.LENGTH_LONG).show()
                return
            }
        } else if (kind == 1) {
            val mainActivity = target as MainActivity
            val result = argument as MethodChannel.Result
            // FLAG_SECURE blocks screenshots and screen recording
            if (enabled) {
                mainActivity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            // Answers true to the Dart caller after either setting or clearing the flag.
            result.success(true)
            return
        }
    }
}
