/*
 * Runs the camera screen's capture with CameraX. The constructor requests the process camera
 * provider and adds a TaskRunnable on the main executor to bind once it is ready. prepare builds
 * fresh Preview, ImageCapture and VideoCapture use cases, and bind attaches them to lifecycleOwner
 * on cameraSelector. setupCamera reads camera with !!, so it must come after bind, and
 * startPreview shows frames only once preview exists. capturePhoto and toggleVideo write through
 * mediaResultHandler; the shared recording field decides whether toggleVideo starts or stops.
 */
package app.camera.ui

import android.annotation.SuppressLint
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.core.view.GestureDetectorCompat
import androidx.lifecycle.LifecycleOwner
import app.bridge.TaskRunnable
import app.camera.future.CameraProviderFuture
import app.media.MultiRoleHolder
import app.media2.PreferencesProvider
import app.menu.TaggedHolder
import app.window.EventConsumer
import camera.handlers.CameraUiRunnable
import camera.handlers.DeviceOrientationListener
import com.example.im_camera.R
import com.example.im_camera.camera.activities.CameraActivity
import helpers.StorageHelper
import media.CaptureCallbacks
import media.SoundPlayer

/**
 * Binds Preview, ImageCapture and VideoCapture to the screen's lifecycle on the lens stored in
 * "last_used_camera_lens", and takes the photos and videos.
 */
class CameraController(
    val activity: CameraActivity,
    val previewView: PreviewView,
    val mediaSound: TaggedHolder,
    val mediaResultHandler: MultiRoleHolder,
    val activityCallbacks: CaptureCallbacks,
    val lifecycleOwner: LifecycleOwner,
    val isVideoCaptureIntent: Boolean,
    val startRecording: Boolean,
    val videoResolutionType: String,
) {
    /**
     * A new PreferencesProvider wrapper over the shared preferences file, so values written
     * elsewhere are visible here.
     */
    val preferences = PreferencesProvider.get(activity)
    val displayManager: DisplayManager = activity.getSystemService(DisplayManager::class.java)
    /**
     * The future completes asynchronously; the actual binding is done by the listener added in
     * bindCamera.
     */
    val cameraProviderFuture: CameraProviderFuture = ProcessCameraProvider.getInstance(activity)
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * 0 selects the front lens. Any other value, including the default 1 for a missing key,
     * selects the back lens.
     */
    var cameraSelector: CameraSelector =
        if (preferences.prefs.getInt("last_used_camera_lens", 1) == 0) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
    var camera: Camera? = null
    var preview: Preview? = null
    var imageCapture: ImageCapture? = null
    var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Falls back to rotation 0 when the preview view is not yet attached to a display.
     */
    var currentRotation = previewView.display?.rotation ?: 0
    var recording: Recording? = null
    var lastRecordEvent: VideoRecordEvent? = null
    var photoModeState: Boolean? = null
    /**
     * Flash state: flashMode maps 1 to on and every other value to off.
     */
    var captureState = 0
    private val orientationListener = DeviceOrientationListener(this, activity)

    /**
     * True only when the selector is the DEFAULT_FRONT_CAMERA instance itself.
     */
    val isFrontCamera: Boolean
        get() = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA

    init {
        // Binding begins as soon as the controller is constructed, with enabled set to false.
        bindCamera(false)
    }

    /**
     * Binds the use cases once the provider is ready (TaskRunnable kind 3).
     */
    fun bindCamera(enabled: Boolean) {
        // Each call adds another listener. Once the future is done, every added listener runs on
        // the main thread.
        cameraProviderFuture.addListener(TaskRunnable(cameraProviderFuture, this, enabled), ContextCompat.getMainExecutor(activity))
    }

    fun prepare() {
        // Each call replaces all three use cases, so the target rotation is whatever
        // currentRotation holds at that moment.
        preview = Preview.Builder().setTargetRotation(currentRotation).build()
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setFlashMode(flashMode())
            .setTargetRotation(currentRotation)
            .build()
        // An unknown or empty type uses SD. For example, "FHD" asks for FHD, falling back to a
        // lower quality, or a higher one when no lower quality is supported.
        val quality = when (videoResolutionType) {
            "UHD" -> Quality.UHD
            "FHD" -> Quality.FHD
            "HD" -> Quality.HD
            else -> Quality.SD
        }
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality)))
            .build()
        videoCapture = VideoCapture.Builder(recorder).setTargetRotation(currentRotation).build()
    }

    fun bind(provider: ProcessCameraProvider) {
        // Unbinding first releases use cases bound earlier, such as those on the previous lens,
        // before the new set is attached. camera is then replaced.
        provider.unbindAll()
        camera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageCapture, videoCapture)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupCamera() {
        val cameraInfo = camera!!.cameraInfo
        // Observers are tied to lifecycleOwner, so they stop when the screen's lifecycle ends.
        cameraInfo.cameraState.observe(lifecycleOwner, FunctionObserver(CameraStateCallback(this, 0)))
        cameraInfo.zoomState.observe(lifecycleOwner, activity.zoomObserver)
        val gestureDetector = GestureDetectorCompat(activity, TapToFocusListener(this))
        // Every touch on the preview goes to the gesture detector, whose TapToFocusListener
        // handles taps.
        previewView.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }
        orientationListener.enable()
    }

    fun startPreview() {
        // The preview shows nothing until its surface provider is set here.
        preview?.setSurfaceProvider(previewView.surfaceProvider)
    }

    /**
     * Flash: 0 off, 1 on.
     */
    fun applyCaptureState(state: Int) {
        captureState = state
        // If imageCapture is not built yet, this does nothing, but the next prepare reads
        // captureState through flashMode().
        imageCapture?.flashMode = flashMode()
    }

    private fun flashMode() = if (captureState == 1) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF

    fun capturePhoto() {
        // Does nothing until prepare has built the image capture.
        val capture = imageCapture ?: return
        // The shutter, preview and lens toggle are made inactive before the picture is requested.
        activity.shutter.isClickable = false
        activity.previewView.isEnabled = false
        activity.toggleCamera.isClickable = false
        // Front-camera photos are flagged as mirrored horizontally in the saved image.
        val metadata = ImageCapture.Metadata().apply { isReversedHorizontal = isFrontCamera }
        capture.takePicture(
            ContextCompat.getMainExecutor(activity),
            ImageCaptureCallback(this, mediaResultHandler.photoOutput(), metadata),
        )
    }

    @SuppressLint("MissingPermission")
    @Suppress("UNCHECKED_CAST")
    fun toggleVideo() {
        // A running recording makes this call a stop; otherwise a new recording starts.
        if (recording != null) {
            stopRecording()
            return
        }
        val capture = videoCapture ?: return
        var pending = mediaResultHandler.prepareRecording(capture.output)
        // Audio is recorded only when StorageHelper.hasPermission(activity, 4) holds.
        if (StorageHelper.hasPermission(activity, 4)) pending = pending.withAudioEnabled()
        // The start sound plays only when the "sound" preference (default true) is on and the
        // ringer is in normal mode.
        if (preferences.prefs.getBoolean("sound", true) && !isMuted()) {
            (mediaSound.payload as SoundPlayer).play(SoundPlayer.startRecording, null)
        }
        // Recording events are delivered on the main thread to an EventConsumer of kind 2.
        recording = pending.start(ContextCompat.getMainExecutor(activity), EventConsumer(this, 2) as Consumer<VideoRecordEvent>)
    }

    fun stopRecording() {
        recording?.stop()
        // Clearing the field makes the next toggleVideo start a new recording.
        recording = null
    }

    fun isRecording(): Boolean = recording != null

    fun isMuted(): Boolean =
        activity.getSystemService(AudioManager::class.java).ringerMode != AudioManager.RINGER_MODE_NORMAL

    fun handleImageCaptureError(exception: ImageCaptureException) {
        // Both the CameraUiRunnable of kind 1 and the toast are posted to the UI thread.
        activity.runOnUiThread(CameraUiRunnable(activity, 1))
        activity.runOnUiThread { Toast.makeText(activity, R.string.photo_file_error, Toast.LENGTH_LONG).show() }
    }
}
