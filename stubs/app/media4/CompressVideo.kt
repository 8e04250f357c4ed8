// Stand-in for the outside video compression library's transcoder (no registry here serves it, and
// MediaCodec does not run under Robolectric): it transcodes with Debian's `ffmpeg` executable to H.264
// at the configured size and bitrate, reports progress in percent from ffmpeg's `-progress` output,
// and stops ffmpeg, leaving no output, when CompressionState.isRunning turns false.
package app.media4

import android.content.Context
import android.net.Uri
import common.CompressionState
import compressconfig.CompressConfiguration

/** What one transcode gave: the written file, or why there is none. */
class CompressResult(val success: Boolean, val outputPath: String?, val error: String?)

fun compressVideo(
    context: Context,
    input: Uri,
    index: Int,
    options: CompressConfiguration,
    output: String,
    outUri: String?,
    onProgress: (Float) -> Unit,
): CompressResult {
    val source = input.path ?: return CompressResult(false, null, "Not a file: $input")
    val durationUs = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", source)
        .start().inputStream.bufferedReader().readText().trim().toDoubleOrNull()?.times(1e6) ?: 0.0
    val command = mutableListOf("ffmpeg", "-y", "-nostdin", "-v", "error", "-progress", "pipe:1", "-i", source,
        "-vf", "scale=${options.resolution.width.toInt()}:${options.resolution.height.toInt()}", "-c:v", "libx264")
    if (options.videoBitrateInMbps > 0) command += listOf("-b:v", "${options.videoBitrateInMbps}M")
    command += output
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    val errors = StringBuilder()
    process.inputStream.bufferedReader().useLines { lines ->
        for (line in lines) {
            if (!CompressionState.isRunning) {
                process.destroyForcibly().waitFor()
                java.io.File(output).delete()
                return CompressResult(false, null, "Compression cancelled")
            }
            val outTimeUs = line.substringAfter("out_time_us=", "").toLongOrNull()
            if (outTimeUs != null && durationUs > 0) onProgress((outTimeUs / durationUs * 100).toFloat().coerceIn(0f, 100f))
            else if ('=' !in line) errors.appendLine(line)
        }
    }
    return if (process.waitFor() == 0) CompressResult(true, output, null)
    else CompressResult(false, null, errors.toString().trim().ifEmpty { "ffmpeg failed" })
}
