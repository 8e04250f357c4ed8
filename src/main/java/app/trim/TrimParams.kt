/*
 * Carries paths, time range and quality for one trim.
 */
package app.trim

data class TrimParams(
    val inputPath: String,
    val outputPath: String,
    val startTime: Double,
    val endTime: Double,
    val quality: Double
)
