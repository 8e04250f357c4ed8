package com.zallenor.im

import app.bridge.TaskRunnable
import app.imageedit.ImageEditorPlugin
import app.trim.VideoStickerEditorPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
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

        /** True while this activity is resumed: push messages then leave the notice to the Flutter UI. */
        var isInForeground = false

        var methodChannel: MethodChannel? = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MapsFlutterPlugin())
        flutterEngine.plugins.add(MiniAppDataCorePlugin())
        flutterEngine.plugins.add(VideoCompressorPlugin())
        flutterEngine.plugins.add(VideoStickerEditorPlugin())
        flutterEngine.plugins.add(ImageEditorPlugin())

        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                // Turns FLAG_SECURE on or off: no screenshots or recordings of a locked screen.
                "setWindowSecure" -> runOnUiThread(TaskRunnable(call.argument<Boolean>("secure") == true, this, result))
                else -> result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true
    }

    override fun onPause() {
        super.onPause()
        isInForeground = false
    }
}
