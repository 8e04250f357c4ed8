package app.ui

import app.agora.AgoraVideoManager

/** Runs on the UI thread; kind 20 sends the call event to Dart on the manager's channel. */
class RunOnUiTask(val target: AgoraVideoManager, val method: String, val arguments: Any?, val kind: Int) : Runnable {
    override fun run() {
        target.methodChannel.invokeMethod(method, arguments)
    }
}
