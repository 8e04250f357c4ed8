package compressconfig

import app.media4.VideoQuality

/** How to compress: quality, bitrate in Mbps (0: the encoder decides), size, and the videos' names. */
data class CompressConfiguration(
    val quality: VideoQuality,
    val videoBitrateInMbps: Int,
    val resolution: Resolution,
    val fileNames: List<String>,
)
