package app.media4

import android.app.Activity
import android.content.Context
import android.net.Uri
import compressconfig.CompressConfiguration
import io.flutter.embedding.android.FlutterActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import storage.StorageConfiguration
import videocompressor.VideoCompressorPlugin
import videotools.CompressListener

object MediaFileSaver:CoroutineScope {
    val scope = MainScope()
    override val coroutineContext: CoroutineContext
    get() = scope.coroutineContext
    @JvmField
    var scopeJob: Job?=null

    /**
     * Compresses each video in turn into [outputPath] on this scope; [listener] gets the reply. A job
     * that ends by cancellation or failure answers through [CompressListener.sendError].
     */
    fun start(
        activity: Activity,
        uris: List<Uri>,
        storageConfiguration: StorageConfiguration,
        configuration: CompressConfiguration,
        outputPath: String,
        listener: CompressListener,
    ) {
        listener.pluginHolder.value =
            (activity as FlutterActivity).flutterEngine.plugins.get(VideoCompressorPlugin::class.java)
        // The saver writes each video into a folder under a name: outputPath's folder and name.
        val output = File(outputPath).absoluteFile
        scopeJob = launch {
            for (index in uris.indices) {
                saveMediaCoroutine(this, activity, uris, index, output.parent, storageConfiguration,
                    configuration.copy(fileNames = uris.map { output.name }), listener, Ref.ObjectRef())
            }
        }.apply { invokeOnCompletion { cause -> if (cause != null) listener.sendError(cause.message ?: "Compression stopped") } }
    }

    fun copyToOutput(
        context: Context,
    sourcePath: String?,
     storageConfig: StorageConfiguration,
    compress: Boolean?,
         outputName:String,
     delete: Boolean,
        outputDir:String,
    ):File? {
    // A null source path or a failed copy returns null.
    sourcePath?.let { path->

        val sourceFile = File(path)
        var fileName_ = outputName
        if (compress != null && compress)   fileName_ = "${fileName_}_temp"
        fileName_ = if (fileName_.endsWith("mp4")) fileName_ else "$fileName_.mp4"
        val desFile = File(outputDir, fileName_)
        // An existing destination is left as it is and returned without copying.
        if (!desFile.exists()) {
            try {
                desFile.parentFile?.mkdirs()
                if (delete) {
                    sourceFile.copyTo(desFile)
                    // The source is deleted only once the copy is in place.
                    if (desFile.exists()) {

                        sourceFile.delete()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed copy returns null, so the caller does not take a missing file for the output.
                return null
            }
        }
        return desFile


    }
    return null
    }
}
