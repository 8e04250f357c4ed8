/*
 * Builds JPEG thumbnails for a video, one per index from startIndex, spaced half a second apart,
 * and passes the whole list to callback once. Each index is looked up in the helper's cache first.
 * Misses are grabbed with one MediaMetadataRetriever, center-cropped to a density-based size,
 * compressed and cached with their byte length as cost. Failed or null frames are skipped, so the
 * list can be shorter than count.
 */
package app.trim

import android.graphics.Bitmap
import android.graphics.PointF
import android.media.MediaMetadataRetriever
import app.platform.ScopedHolder

/**
 * 说明：
 * - 按索引顺序生成缩略图，优先使用缓存；未命中时抽帧、居中裁剪、编码并写入缓存。
 * - 若单帧失败，跳过该索引。
 *
 * @param videoPath 视频路径。
 * @param count 缩略图数量。
 * @param startIndex 起始索引。
 * @param helper 提供上下文、缓存与线程池。
 * @param containerSize 容器大小（用于缓存键）。
 * @param quality 质量。
 * @param callback 回调。
 */
class BottomBarThumbnailTask(
    private val videoPath: String,
    private val count: Int,
    private val startIndex: Int,
    private val helper: ScopedHolder,
    private val containerSize: PointF,
    private val quality: Int,
    private val callback: (List<ByteArray>) -> Unit
) : Runnable {
  override fun run() {
    val cache = this.helper.cache
    val toRender = ArrayList<ByteArray>()
    val retriever = MediaMetadataRetriever()
    try {
      try {
        retriever.setDataSource(videoPath)

        (0 until count).forEach { idx ->
          val globalIdx = startIndex + idx
          // containerSize feeds only this key, not the bitmap size.
          val key = ScopedHolder.cacheKey(
            videoPath, globalIdx, this.containerSize, quality
          )

          val cached = cache.get(key) as ByteArray?
          if (cached != null) {
            toRender.add(cached)
          } else {
            try {
              // Each index is half a second apart, so index 3 maps to 1,500,000 microseconds.
              val frameTimeUs = (globalIdx * 0.5 * 1_000_000L).toLong()

              val density = this.helper.context.resources.displayMetrics.density

              // Width scales with density but has a floor of 90. Density 2.0 gives 60, which is
              // raised to 90, and density 3.5 gives 105. Height works the same way with 51 and
              // 153.
              var destW = (30 * density).toInt()
              if (destW < 90) {
                destW = 90
              }
              var destH = (51 * density).toInt()
              if (destH < 153) {
                destH = 153
              }

              // The frame is requested at twice the target size before it is cropped.
              val gw = destW * 2
              val gh = destH * 2

              val raw = retriever.getScaledFrameAtTime(
                frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, gw, gh
              )

              if (raw != null) {
                val finalBitmap = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888)
                ScopedHolder.drawCenterCrop(raw, finalBitmap, destW, destH)
                val bytes = ScopedHolder.compressToJpeg(finalBitmap, quality)
                cache.put(bytes.size, key, bytes)
                toRender.add(bytes)
                raw.recycle()
                finalBitmap.recycle()
              }
            } catch (_: Exception) {
              // 单帧失败时跳过该索引
            }
          }
        }
      } catch (_: Exception) {}
    } finally {
      retriever.release()
    }
    // This runs after release, and it still runs with an empty list when setDataSource fails.
    this.callback.invoke(toRender)
  }
}
