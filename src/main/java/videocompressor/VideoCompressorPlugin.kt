/*
 * Bridges a Flutter method channel to native video handling. onMethodCall dispatches on the method
 * name and answers each call through its MethodChannel.Result. compressVideo either copies the
 * source file to outputPath or, for larger videos on devices other than Huawei or Honor, launches
 * a coroutine that hands the Result to a CompressListener and starts MediaFileSaver, so that
 * branch does not reply inline. compressVideo and getVideoFirstFrame both need the activity
 * binding, which the ActivityAware callbacks keep up to date. cancelCompress acts on the shared
 * job reference, and isCompressing reads the AtomicBoolean that the compression branch passes to
 * CompressListener.
 */
package videocompressor

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.media4.MediaFileSaver
import app.media4.VideoQuality

import common.CompressionState
import compressconfig.CompressConfiguration
import compressconfig.Resolution
import compressconfig.SaveLocation
import storage.StorageConfiguration
import videotools.BitmapEncoder
import videotools.CompressListener

/** VideoCompressorPlugin */
class VideoCompressorPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds the coroutine launched by the compression branch. The lambda given to CompressListener
     * and cancelCompress both set it back to null.
     */
    var compressJob: Job? = null
    /**
     * This class only reads the flag, in the isCompressing call. The same instance is handed to
     * every CompressListener this class creates.
     */
    private val isCompressing = AtomicBoolean(false)

    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        activityBinding = activityPluginBinding
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the name the Dart side uses, or its calls never reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "im_video_compressor")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }
            "compressVideo" -> {
                val videoPath = call.argument<String?>("videoPath")
                val outputPath = call.argument<String?>("outputPath")
                val videoConfig = call.argument<Map<String, Any?>?>("videoConfig")

                // 验证参数
                if (outputPath == null) {
                    // outputPath is checked before the activity, so a missing output path reports
                    // OUTPUT_PATH_NULL even when no activity is attached.
                    result.error("OUTPUT_PATH_NULL", "Output path is null", null)
                    return
                }
                // let is inline, so the return statements inside this block leave onMethodCall
                // itself. The ?: fallback runs only when there is no activity, because otherwise
                // the block yields Unit, not null.
                activityBinding?.activity?.let { activity ->
                    if (videoPath != null) {
                        // 华为/荣耀设备直接复制文件
                        val isHuaweiOrHonor = try {
                            // The brand is compared without regard to case, so "huawei" or "Honor"
                            // also skip the size probe and take the copy path.
                            val brand = Build.BRAND
                            brand.equals("HUAWEI", ignoreCase = true) || brand.equals("HONOR", ignoreCase = true)
                        } catch (e: Exception) {
                            false
                        }

                        if (!isHuaweiOrHonor) {
                            // Width and height come from the container metadata, and a missing or
                            // non-numeric value gives a null size. The retriever is released in
                            // finally whether probing succeeds or throws.
                            val retriever = MediaMetadataRetriever()
                            val videoSize = try {
                                retriever.setDataSource(videoPath)
                                val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                                    ?.toIntOrNull()
                                val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                                    ?.toIntOrNull()
                                if (width != null && height != null) Pair(width, height) else null
                            } finally {
                                retriever.release()
                            }

                            // 不超过 720p（横屏或竖屏）的视频直接复制，其余视频压缩
                            val fitsIn720p = videoSize != null &&
                                (videoSize.first <= 1280 && videoSize.second <= 720 ||
                                    videoSize.first <= 720 && videoSize.second <= 1280)
                            // A null size counts as not fitting, so unreadable metadata leads to
                            // compression. For example, 1920x1080 compresses, 1280x720 and
                            // 720x1280 copy, and 1000x1000 compresses because 1000 exceeds 720 in
                            // either orientation.
                            if (!fitsIn720p) {
                                compressJob = GlobalScope.launch {
                                    // The defaults of 480 wide by 640 high apply when the key is
                                    // missing or its value is not an Int, such as a Long delivered
                                    // by the codec.
                                    val height = (videoConfig?.get("height") as? Int)?.toDouble() ?: 640.0
                                    val width = (videoConfig?.get("width") as? Int)?.toDouble() ?: 480.0
                                    // 码率由 bps 换算为 Mbps
                                    val bitrate = (videoConfig?.get("videoBitrate") as? Int)?.div(1000000) ?: 0
                                    val uris = listOf(Uri.fromFile(File(videoPath)))
                                    val storageConfiguration = StorageConfiguration(SaveLocation.pictures)
                                    val quality = VideoQuality.MEDIUM
                                    // Each output name is the last path segment of its file URI;
                                    // for example, /sdcard/a/clip.mp4 gives clip.mp4.
                                    val videoNames = uris.map { it.pathSegments.last() }
                                    val configuration = CompressConfiguration(
                                        quality,
                                        bitrate,
                                        Resolution(width, height),
                                        videoNames,
                                    )
                                    // The Result is handed over here, and this branch never
                                    // replies on it itself.
                                    val listener = CompressListener(isCompressing, uris, { compressJob = null }, result)
                                    MediaFileSaver.start(
                                        activity,
                                        uris,
                                        storageConfiguration,
                                        configuration,
                                        outputPath,
                                        listener,
                                    )
                                }
                                // Returning right after the launch keeps the copy below from
                                // running on the uncompressed source.
                                return
                            }
                        }

                        // 无需压缩时复制文件
                        try {
                            // use closes both streams even on failure. An existing file at
                            // outputPath is overwritten, and any exception, including a missing
                            // source file, is reported as COPY_ERROR.
                            File(videoPath).inputStream().use { input ->
                                File(outputPath).outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }
                            result.success("success")
                        } catch (e: Exception) {
                            result.error("COPY_ERROR", "Error copying video: ${e.message}", null)
                        }
                    } else {
                        result.error("VIDEO_PATH_NULL", "Video path is null", null)
                    }
                } ?: result.error("ACTIVITY_NULL", "Activity is null", null)
            }
            "isCompressing" -> {
                result.success(isCompressing.get())
            }
            "cancelCompress" -> {
                // Cancels both the saver's job and this plugin's job, and clears the shared
                // running flag. It replies true even when nothing was running.
                MediaFileSaver.scopeJob?.cancel()
                CompressionState.isRunning = false
                compressJob?.cancel()
                compressJob = null
                result.success(true)
            }
            "getVideoFirstFrame" -> {
                val videoPath = call.argument<String?>("videoPath")
                activityBinding?.activity?.let { activity ->
                    if (videoPath != null) {
                        val retriever = MediaMetadataRetriever()
                        val image = try {
                            retriever.setDataSource(videoPath)

                            // 取视频时长与第 13 秒中较早处的帧
                            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLong() ?: 0L
                            // Caps the frame time at 13,000 ms: a 20 s video uses 13,000 ms and a
                            // 5 s video uses 5,000 ms. A missing duration gives 0, the start of
                            // the video.
                            val frameTime = if (time > 13000L) 13000L else time
                            val frame = retriever.getFrameAtTime(
                                frameTime * 1000, // 微秒
                                MediaMetadataRetriever.OPTION_CLOSEST
                            )
                            if (frame != null) {
                                BitmapEncoder.encode(frame, activity)
                            } else {
                                // When no frame is decoded, a black 720x480 bitmap is encoded
                                // instead, so the caller still gets an image.
                                val placeholder = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888)
                                placeholder.eraseColor(Color.BLACK)
                                BitmapEncoder.encode(placeholder, activity)
                            }
                        } catch (e: Exception) {
                            // Failures in setDataSource, a non-numeric duration or frame decoding
                            // all land here and produce the same black placeholder.
                            e.printStackTrace()
                            val placeholder = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888)
                            placeholder.eraseColor(Color.BLACK)
                            BitmapEncoder.encode(placeholder, activity)
                        } finally {
                            // The retriever is released only after encoding, since encoding runs
                            // inside the try.
                            retriever.release()
                        }
                        result.success(image)
                    } else {
                        result.error("VIDEO_PATH_NULL", "Video path is null", null)
                    }
                } ?: result.error("ACTIVITY_NULL", "Activity is null", null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }
}
