/*
 * Runs a background task chosen by kind. Kind 2 passes target, enabled and argument to x.a. Kind 0
 * records an initialization flag in preferences, sets or clears the app's notification delegate,
 * and then completes a TaskCompletionSource. Any other kind does nothing, including the 1 set by
 * the typed constructor.
 */
package app.bridge

import android.app.NotificationManager
import android.content.Context
import android.os.Binder

import app.config.PreferencesUtil
import com.geetest.captcha.x
import com.google.android.gms.tasks.TaskCompletionSource
import com.zallenor.im.MainActivity
import com.zallenor.im.R

import io.flutter.plugin.common.MethodChannel

class TaskRunnable : Runnable {
    val kind: Int
    val target: Any?
    val argument: Any?
    val enabled: Boolean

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
        if (kind == 2) {
            x.a(target as x, enabled, argument as String?)
            return
        } else if (kind == 0) {
            val context = target as Context
            val tcs = argument as TaskCompletionSource<Any?>
            try {
                // Returns early when the calling uid differs from the app's own uid. Because of
                // the finally block, the task is still completed.
                if (Binder.getCallingUid() != context.applicationInfo.uid) {
                    return
                }
                val sp = PreferencesUtil.getPreferences(context)
                val editor = sp.edit()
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
                // trySetResult completes the task on every path, including early returns and
                // thrown exceptions, and it does not throw if the task was already completed.
                tcs.trySetResult(null)
            }
        }
    }
}
