package app.bridge

import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import android.widget.Toast

import androidx.camera.lifecycle.ProcessCameraProvider

import app.camera.future.CameraProviderFuture
import app.config.PreferencesUtil
import app.camera.ui.CameraController
import com.geetest.captcha.x
import com.google.android.gms.tasks.TaskCompletionSource
import com.zallenor.im.MainActivity
import com.zallenor.im.R

import io.flutter.plugin.common.MethodChannel

/**
 * Dispatches on kind: 0 handles the notification delegate, 1 sets the window flag, 2 calls x.a,
 * and any other value binds the camera.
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
        // Every kind outside 0..2 takes this path, not only 3.
        if (kind !in 0..2) {
            val target = target as CameraProviderFuture
            val cameraController = argument as CameraController
            // Any exception from get, prepare, bind or setup shows a toast instead, including the
            // NullPointerException a null provider raises at `!!`. enabled chooses the message.
            try {
                val cameraProvider = target.get() as ProcessCameraProvider?
                cameraController.cameraProvider = cameraProvider
                cameraController.bindingHelper.prepare()
                cameraController.cameraBinder.bind(cameraProvider!!)
                cameraController.setupCamera()
                cameraController.startPreview()
                return
            } catch (e: Exception) {
                val msg = if (enabled) R.string.camera_permission_required else R.string.camera_permission_denied
                Toast.makeText(cameraController.context, msg, Toast.LENGTH_LONG).show()
                return
            }
        } else if (kind == 2) {
            x.a(target as x, enabled, argument as String?)
            return
        } else if (kind == 0) {
            val context = target as Context
            val tcs = argument as TaskCompletionSource<Any?>
            // The finally block completes tcs on every path, including the early return for a
            // foreign caller.
            try {
                // Only the app's own UID goes on to touch preferences or the delegate.
                if (Binder.getCallingUid() != context.applicationInfo.uid) {
                    context.packageName
                    return
                }
                val sp = PreferencesUtil.getPreferences(context)
                val editor = sp.edit()
                // The initialized flag is stored before the delegate changes, whatever enabled is.
                editor.putBoolean("proxy_notification_initialized", true)
                editor.apply()
                val nm = context.getSystemService(NotificationManager::class.java)
                if (enabled) {
                    nm.setNotificationDelegate("com.google.android.gms")
                    return
                } else if ("com.google.android.gms" != nm.notificationDelegate) {
                    return
                } else {
                    nm.setNotificationDelegate(null)
                    return
                }
            } finally {
                tcs.trySetResult(null)
            }
        }
    }
}
