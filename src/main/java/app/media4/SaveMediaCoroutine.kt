/*
 * Handles one item of a batch. It resolves the source path for uris[index] and gets a destination
 * file named by config.fileNames[index] under outputDir. It then compresses into that file and
 * hands the compressed output to copyToOutput again, this time with delete set. Progress flags and
 * error replies go through sessionState. Only the last item answers the plugin's result and
 * cancels its compress job.
 */
package app.media4

import android.content.Context
import android.net.Uri
import common.CompressionState
import compressconfig.CompressConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import java.io.File
import storage.StorageConfiguration
import videocompressor.VideoCompressorPlugin
import videotools.CompressListener

suspend fun saveMediaCoroutine(
    scope: CoroutineScope,
    context: Context,
    uris: List<Uri>,
    index: Int,
    outputDir: String,
    storageConfig: StorageConfiguration,
    config: CompressConfiguration,
    sessionState: CompressListener,
    outUri: Ref.ObjectRef<File?>
) = with(sessionState) {
    // The fetch is awaited at once, so this runs in order. The cast throws if fetchSourcePath
    // yields null or a non-String.
    val sourcePath = scope.async {
        fetchSourcePath(context, uris, index)
    }.await() as String
    val copyResult = MediaFileSaver.copyToOutput(context,  sourcePath,
        storageConfig, false, config.fileNames[index],
        false, outputDir)
    // Without a destination file the item ends silently: no error reply is sent and the running
    // flags are left unchanged.
    if (copyResult == null) {
        return@with
    }
    CompressionState.isRunning = true
    isProcessing.set(true)

    val copyMedia = withContext(Dispatchers.IO) {
        copyMediaCoroutine(
            index, context,
            ///input
            uris[index], copyResult.path,  /// output
            outUri.element?.path, config, sessionState
        )
    }
    if (copyMedia.success) {
            // If copyToOutput yields null, the elvis branch sends the error and returns from this
            // item. isProcessing then stays true.
            MediaFileSaver.copyToOutput(
                context,
                copyMedia.outputPath,
                storageConfig, false, config.fileNames[index],
                true, outputDir
            )?.path ?: return@with sendError("Error saving the compressed video")
        isProcessing.set(false)
        // Only the item at the last position of items sends the final "success" reply and clears
        // the plugin's compressJob. Earlier items just reset isProcessing.
        if (index == items.size - 1) {
            val  plugin =  pluginHolder.value as VideoCompressorPlugin

            plugin.compressJob?.cancel()
            plugin.compressJob = null
            result.success("success")
        }
    } else sendError(copyMedia.error ?: "An error has occurred!")


}
