/*
 * Connects a Flutter method channel and a progress event channel to native video work. For
 * trimVideo, the arguments are packed into TrimParams on an IO coroutine and run as a
 * VideoTrimTask on a MultiTarget executor, with a SaveAction holding this plugin and the pending
 * result. For generateBottomBarThumbnails, a BottomBarThumbnailTask runs on a new ScopedHolder's
 * executor and its list is posted back on the main looper. onAttachedToEngine must run before any
 * call, since it sets the lateinit channels and context.
 */
package app.trim

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import app.callback.SaveAction
import app.platform.ScopedHolder
import app.ui.MultiTarget
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VideoStickerEditorPlugin: 视频贴纸编辑器插件入口（Android 平台实现）
 *
 * 职责：
 * - 注册 Flutter 插件通道与事件流（MethodChannel + EventChannel）。
 * - 保存进度事件槽。
 * - 处理底部栏缩略图生成与视频裁剪的方法调用。
 */
class VideoStickerEditorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private lateinit var context: Context

  /**
   * Set by onListen and stays null until Dart listens. onCancel leaves it unchanged.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * 主线程协程作用域
   * - 使用 Dispatchers.Main 在主线程执行
   * - 使用独立的 Job 管理协程生命周期
   */
  val mainScope = CoroutineScope(
    Dispatchers.Main + SupervisorJob()
  )

  /**
   * 后台协程作用域：用于视频裁剪任务
   * - 使用 Dispatchers.IO
   * - 使用独立的 Job 管理协程生命周期
   */
  private val ioScope = CoroutineScope(
    Dispatchers.IO + SupervisorJob()
  )

  /**
   * 插件绑定生命周期：设置通道与监听器
   * - 获取上下文用于原生调用
   * - 注册方法通道处理器
   * - 注册事件通道以支持进度回调
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    methodChannel = MethodChannel(binding.binaryMessenger, "im/video.sticker.editor")
    eventChannel = EventChannel(binding.binaryMessenger, "video_sticker_editor/progress")
    methodChannel.setMethodCallHandler(this)
    eventChannel.setStreamHandler(this)
  }

  /**
   * 插件解绑生命周期：清理通道与资源
   * - 解除方法通道监听器
   * - 解除事件通道监听器
   * - 取消所有协程作用域
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // A cancelled scope stays cancelled, so anything launched in it later is cancelled at once.
    mainScope.cancel()
    ioScope.cancel()
  }

  override fun onCancel(arguments: Any?) {}

  /**
   * EventChannel 事件监听开始：保存事件槽以便发送进度
   */
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    eventSink = events
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "trimVideo" -> {
        // A missing inputPath, outputPath, startTime or endTime throws here, before any work is
        // queued.
        val inputPath = call.argument<String>("inputPath")!!
        val outputPath = call.argument<String>("outputPath")!!
        // Read as Number so that Dart ints and doubles both work, for example 3 becomes 3.0.
        val startTime = call.argument<Number>("startTime")!!.toDouble()
        val endTime = call.argument<Number>("endTime")!!.toDouble()
        val quality = call.argument<Double>("quality") ?: 0.8

        // The coroutine only builds objects and queues the task. On success, result is handed to
        // SaveAction and not answered here.
        ioScope.launch {
          try {
            val params = TrimParams(
              inputPath = inputPath,
              outputPath = outputPath,
              startTime = startTime,
              endTime = endTime,
              quality = quality
            )
            val trimmer = MultiTarget(context)
            trimmer.executor.execute(
              VideoTrimTask(
                trimmer,
                params.inputPath,
                params.outputPath,
                params.startTime,
                params.endTime,
                params.quality,
                SaveAction(2, this@VideoStickerEditorPlugin, result)
              )
            )
          } catch (e: Exception) {
            // Only failures while building or queueing reach this catch. The reply is sent on the
            // main thread, as method channel results expect.
            withContext(Dispatchers.Main) {
              result.error("TRIM_ERROR", e.message, null)
            }
          }
        }
      }
      "generateBottomBarThumbnails" -> {
        val videoPath = call.argument<String>("videoPath")
        val thumbnailCount = call.argument<Int>("count") ?: 20
        // 可见缩略图容器尺寸
        val width = call.argument<Double>("containerWidth") ?: 60.0
        val height = call.argument<Double>("containerHeight") ?: 60.0
        // 图片质量，默认 70
        val quality = call.argument<Int>("quality") ?: 70
        // 起始索引
        val startIndex = call.argument<Int>("startIndex") ?: 0

        // Only videoPath is required. The other arguments fall back to 20 thumbnails at quality 70
        // from index 0 in a 60 by 60 container.
        if (videoPath == null) {
          result.error("INVALID_ARGUMENT", "Video path is required", null)
          return
        }
        try {
          ScopedHolder(context, 5).let { scoped ->
            scoped.executor.execute(BottomBarThumbnailTask(videoPath, thumbnailCount, startIndex, scoped, PointF(width.toFloat(), height.toFloat()), quality, { thumbnails -> Handler(Looper.getMainLooper()).post { result.success(thumbnails) } }))
          }
        } catch (e: Exception) {
          e.printStackTrace()
          // This reports errors from creating the holder or submitting the task. Failures inside
          // the task instead produce a shorter list.
          Handler(Looper.getMainLooper()).post { result.error("THUMBNAIL_ERROR", e.message, null) }
        }
      }
      else -> result.notImplemented()
    }

  }

}
