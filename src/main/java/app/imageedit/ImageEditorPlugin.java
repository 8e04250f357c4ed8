/*
 * Flutter plugin behind the "image_editor" method channel. editImage starts PictureEditActivity
 * for a result with request code 123 and keeps the Flutter Result until onActivityResult completes
 * it with null. getPlatformVersion answers at once, and other methods report not implemented.
 * editImage relies on the activity stored by onAttachedToActivity.
 */
package app.imageedit;

import android.app.Activity;
import android.content.Intent;

import com.vachel.editor.PictureEditActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class ImageEditorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * Static, so each engine attachment replaces it for all instances.
     */
    public static MethodChannel channel;
    public Activity activity;
    /**
     * Pending editImage reply, or null when no edit is outstanding.
     */
    public MethodChannel.Result result;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "image_editor");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result callResult) {
        if ("getPlatformVersion".equals(methodCall.method)) {
            callResult.success("Android " + android.os.Build.VERSION.RELEASE);
        } else if ("editImage".equals(methodCall.method)) {
            String path = methodCall.argument("path");
            String languageCode = methodCall.argument("languageCode");
            // Drops any earlier pending reply, so only the latest editImage call is answered.
            this.result = null;
            // A null or empty path fails at once with an error whose code and message are empty.
            if (path == null || path.isEmpty()) {
                callResult.error("", "", null);
            } else {
                Intent intent = new Intent(this.activity, PictureEditActivity.class);
                intent.putExtra("image_uri", path);
                intent.putExtra("edit_language", languageCode);
                this.activity.startActivityForResult(intent, 123, null);
                // The reply is stored only after the activity has been started, so a later
                // onActivityResult answers this call.
                this.result = callResult;
            }
        } else {
            callResult.notImplemented();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        MethodChannel.Result pending = this.result;
        // Any result code, including cancel, completes the call with null; other request codes
        // leave it pending.
        if (pending != null && requestCode == 123) {
            pending.success(null);
            this.result = null;
        }
        // Returns true for every request, reporting the result as handled.
        return true;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromActivity() {
    }
}
