package plugin.minidata

import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * A Flutter plugin that provides platform version information for Android.
 * This class implements the FlutterPlugin interface and handles communication
 * between Flutter and the Android platform.
 */
class MiniAppDataCorePlugin : FlutterPlugin, MethodCallHandler {
    // Channel for communication between Flutter and native Android
    lateinit var channel: MethodChannel

    /**
     * Called when the plugin is attached to the Flutter engine.
     * Sets up the method channel for communication.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // This name must match the channel name used on the Dart side exactly, or calls never
        // arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "mini_app_data_core")
        channel.setMethodCallHandler(this)
    }

    /**
     * Called when the plugin is detached from the Flutter engine.
     * Cleans up the method channel.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing the handler stops messages from reaching this instance after the engine lets go
        // of it.
        channel.setMethodCallHandler(null)
    }

    /**
     * Handles method calls from the Flutter side.
     * Currently supports getting the platform version.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: Result
    ) {
        if (call.method == "getPlatformVersion") {
            // Replies with the device release string prefixed by "Android ".
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            // Any other method name is reported as not implemented, which the Dart caller receives
            // as a MissingPluginException.
            result.notImplemented()
        }
    }
}
