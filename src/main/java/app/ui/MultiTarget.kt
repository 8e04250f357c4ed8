/*
 * Keeps a two-thread executor and builds an ffmpeg argument list that cuts one clip from the input
 * and re-encodes it to H.264 and AAC.
 */
package app.ui

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Built with a context: executor is the 2-thread pool the video sticker editor trims on, with the
 * ffmpeg command from [buildTrimCommand].
 */
class MultiTarget {
    val executor: ExecutorService

    constructor(context: Context) {
        executor = Executors.newFixedThreadPool(2)
    }

    companion object {
        @JvmStatic
        fun buildTrimCommand(
            path: String,
            outputPath: String,
            start: Double,
            end: Double,
            qualityRatio: Double
        ): Array<String> {
            // -t takes a duration, so end minus start is passed; CRF is 18 + (1 − ratio) × 23,
            // truncated, so ratio 1 gives 18, 0.5 gives 29 and 0 gives 41; -y overwrites
            // outputPath.
            return arrayOf(
                "ffmpeg",
                "-i",
                path,
                "-ss",
                start.toString(),
                "-t",
                (end - start).toString(),
                "-c:v",
                "libx264",
                "-preset",
                "fast",
                "-crf",
                (18 + (1.0 - qualityRatio) * 23).toInt().toString(),
                "-c:a",
                "aac",
                "-b:a",
                "128k",
                "-y",
                outputPath
            )
        }
    }
}
