package app.media4

import android.content.Context
import app.storage.StorageDir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlin.coroutines.CoroutineContext
import java.io.File
import java.io.IOException

object MediaFileSaver:CoroutineScope {
    val scope = MainScope()
    override val coroutineContext: CoroutineContext
    get() = scope.coroutineContext
    @JvmField
    var scopeJob: Job?=null

    fun copyToOutput(
        context: Context,
    sourcePath: String?,
     storageConfig: StorageDir,
    compress: Boolean?,
         outputName:kotlin.String,
     delete: Boolean,
        outputDir:String,
    ):File? {
    // A null source path is the only case that returns null.
    sourcePath?.let { outPath->

        val sourceFile = File(outPath)
        var fileName_ = outputName
        if (compress != null && compress)   fileName_ = "${fileName_}_temp"
        fileName_ = if (fileName_.endsWith("mp4")) fileName_ else "$fileName_.mp4"
        val desFile = File(outputDir)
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
                // A failed copy still returns the destination; the caller cannot tell it failed.
                return desFile
            }
        }
        return desFile


    }
    return null
    }
}
