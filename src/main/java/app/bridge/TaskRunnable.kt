package app.bridge

import com.zallenor.im.MainActivity

import io.flutter.plugin.common.MethodChannel

/**
 * Dispatches on kind: 1 sets the window flag.
 */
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
        if (kind == 1) {
            val mainActivity = target as MainActivity
            val result = argument as MethodChannel.Result
            val channel = MainActivity.methodChannel
            // 8192 is FLAG_SECURE: blocks screenshots and screen recording
            if (enabled) {
                mainActivity.window.setFlags(8192, 8192)
            } else {
                mainActivity.window.clearFlags(8192)
            }
            result.success(true)
            return
        }
    }
}
