/*
 * Runs compressVideo for one input URI on the IO dispatcher and returns whatever that call
 * returns. A lambda passes each progress percent straight to the listener.
 */
package app.media4

import android.content.Context
import android.net.Uri
import compressconfig.CompressConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import videotools.CompressListener

suspend fun copyMediaCoroutine(
    index: Int,
    context: Context,
    input: Uri,
    output: String,
    outUri: String?,
    options: CompressConfiguration,
    progress: CompressListener
) = run {
    // Forwards compression progress to the session.
    val onProgress = { percent: Float -> progress.onProgress(percent) }
    // Moves the compression call off the caller's dispatcher.
    withContext(Dispatchers.IO)
    {
        compressVideo(
            context,
            input,     //ins
            index,
            options,
            output,  //outs
            outUri,
            onProgress
        )
    }
}
