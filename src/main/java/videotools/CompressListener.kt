package videotools

import android.content.Context
import android.net.Uri
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One compressVideo call: the plugin's compressing flag, the videos, and the pending reply to Dart.
 * saveMediaCoroutine replies success; [sendError] replies the failure and runs [onFinished].
 */
class CompressListener(
    val isProcessing: AtomicBoolean,
    val items: List<Uri>,
    private val onFinished: () -> Unit,
    val result: MethodChannel.Result,
) {
    /** The plugin that started this call (MediaFileSaver.start puts it here). */
    val pluginHolder = MutableStateFlow<Any?>(null)

    /** The path of the video at [index], which the saver copies from. */
    fun fetchSourcePath(context: Context, uris: List<Uri>, index: Int) = uris[index].path

    /** Progress in percent; Dart is told only the end result. */
    fun onProgress(percent: Float) {
    }

    fun sendError(message: String) {
        isProcessing.set(false)
        onFinished()
        result.error("COMPRESS_ERROR", message, null)
    }
}
