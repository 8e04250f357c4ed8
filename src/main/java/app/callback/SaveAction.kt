package app.callback

import app.trim.VideoStickerEditorPlugin
import firestore.query.ValueCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch

/**
 * Kind 2: answers a trimVideo call on the plugin's main scope, with the trimmed file's path, or
 * TRIM_ERROR when the trim gave none.
 */
class SaveAction(val kind: Int, val target: VideoStickerEditorPlugin, val result: MethodChannel.Result) : ValueCallback {
    override fun invoke(value: String?) {
        target.mainScope.launch {
            if (value != null) {
                result.success(value)
            } else {
                result.error("TRIM_ERROR", "Video trim failed", null)
            }
        }
    }
}
