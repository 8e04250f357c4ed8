package com.zallenor.im

import android.media.AudioManager
import app.agora.AgoraVideoManager
import app.bridge.TaskRunnable
import app.imageedit.ImageEditorPlugin
import app.rtc.view.RtcPlatformViewFactory
import app.trim.VideoStickerEditorPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import plugin.maps.MapsFlutterPlugin
import plugin.minidata.MiniAppDataCorePlugin
import videocompressor.VideoCompressorPlugin

/**
 * The launcher activity and the Flutter host: registers the app's plugins and serves the app's own
 * channel, [CHANNEL].
 */
class MainActivity : FlutterActivity() {

    companion object {
        const val CHANNEL = "com.zallenor.im/main"

        /** The platform-view type of the video-call tiles (RtcPlatformViewFactory). */
        const val RTC_VIEW_TYPE = "com.zallenor.im/rtc_view"

        /** True while this activity is resumed: push messages then leave the notice to the Flutter UI. */
        var isInForeground = false

        var methodChannel: MethodChannel? = null
    }

    /** [active] while this activity is resumed: the call manager then shows avatars itself. */
    class ActivityState {
        @JvmField var active = false
    }

    val activityState = ActivityState()
    val context: MainActivity get() = this
    var agoraVideoManager: AgoraVideoManager? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MapsFlutterPlugin())
        flutterEngine.plugins.add(MiniAppDataCorePlugin())
        flutterEngine.plugins.add(VideoCompressorPlugin())
        flutterEngine.plugins.add(VideoStickerEditorPlugin())
        flutterEngine.plugins.add(ImageEditorPlugin())

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel = channel
        val manager = AgoraVideoManager(this, this, channel)
        agoraVideoManager = manager
        flutterEngine.platformViewsController.registry.registerViewFactory(RTC_VIEW_TYPE, RtcPlatformViewFactory(manager))
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                // Turns FLAG_SECURE on or off: no screenshots or recordings of a locked screen.
                "setWindowSecure" -> runOnUiThread(TaskRunnable(call.argument<Boolean>("secure") == true, this, result))
                else -> if (callManager(manager, call)) result.success(null) else result.notImplemented()
            }
        }
    }

    /**
     * Dart's video-call calls go to the manager's method of the same name, arguments by parameter name;
     * false for any other method.
     */
    private fun callManager(manager: AgoraVideoManager, call: MethodCall): Boolean {
        when (call.method) {
            "joinChannel" -> manager.joinChannel(call.argument("uid")!!, call.argument("appId")!!,
                call.argument("channelName")!!, call.argument("token")!!)
            "leaveAndReset" -> manager.leaveAndReset()
            "setLocalVideoEnabled" -> manager.setLocalVideoEnabled(call.argument("enable")!!, call.argument("syncDart")!!)
            "enableLocalAudioWithRetry" -> manager.enableLocalAudioWithRetry(call.argument("retryCount"))
            "sendStreamMessage" -> manager.sendStreamMessage(call.argument("message")!!)
            "setupRemoteView" -> manager.setupRemoteView(call.argument("uid")!!, call.argument("isLocal")!!)
            "setViewStateField" -> manager.setViewStateField(call.argument("uid")!!, call.argument("fieldName")!!,
                call.argument("value")!!)
            "updateCameraMuted" -> manager.updateCameraMuted(call.argument<Any>("uid").toString(), call.argument("muted")!!)
            else -> return false
        }
        return true
    }

    /** With the camera on, the call plays on the loudspeaker unless a wired headset is in. */
    fun updateAudioRoute() {
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        audio.isSpeakerphoneOn = !audio.isWiredHeadsetOn
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true
        activityState.active = true
    }

    override fun onPause() {
        super.onPause()
        isInForeground = false
        activityState.active = false
    }
}
