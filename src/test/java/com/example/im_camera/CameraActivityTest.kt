/*
 * Starts CameraActivity from intents under Robolectric, with camera and microphone granted and
 * FakeCamera registered so CameraX has devices to bind. The tests then play CameraX's part by
 * calling the capture, camera-state and recording callbacks directly. Outcomes are read from the
 * shadow activity's result code and intent, views, the latest toast and the default shared
 * preferences. open must run before cameraController is used. Photo tests wait in awaitResult
 * because the picture is saved in the background and the result comes back through the main
 * looper.
 */
package com.example.im_camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.video.RecordEvents
import androidx.camera.video.Recorder
import androidx.camera.video.VideoRecordEvent
import androidx.exifinterface.media.ExifInterface
import androidx.test.platform.app.InstrumentationRegistry
import app.camera.ui.CameraStateCallback
import app.camera.ui.ImageCaptureCallback
import output.BitmapMediaOutput
import app.window.EventConsumer
import com.example.im_camera.camera.activities.CameraActivity
import media.SoundPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import timer.TimerMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The action is null unless one is given. Only the capture-intent test passes one,
     * MediaStore's ACTION_IMAGE_CAPTURE.
     */
    private fun intent(action: String? = null) = Intent(app, CameraActivity::class.java).setAction(action)

    private fun open(intent: Intent, grant: Boolean = true): CameraActivity {
        // With grant false no permission is set, so the activity has to ask, and the test supplies
        // the answer itself.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Installed before the activity is built, so the cameras and encoder are present for
        // CameraX. A second open in one test finds them already there.
        FakeCamera.install(app)
        // setup runs create, start and resume, and the idle afterwards runs whatever those steps
        // posted.
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the background save has handed its result back. */
    private fun awaitResult(activity: CameraActivity) {
        // At most 100 rounds of 50 ms, about 5 s. If no result intent appears, it returns quietly
        // and the test's own assertions fail.
        repeat(100) {
            idle()
            if (shadowOf(activity).resultIntent != null) return
            Thread.sleep(50)
        }
    }

    /** A JPEG capture, top half red and bottom half blue, 40 x 20, with the given EXIF orientation. */
    private fun capture(orientation: Int): ImageProxy {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // Rows 0 to 9 are red and rows 10 to 19 blue, so a turn or a mirror moves the red half to
        // a side that can be checked.
        for (x in 0 until 40) for (y in 0 until 20) bitmap.setPixel(x, y, if (y < 10) Color.RED else Color.BLUE)
        val file = File.createTempFile("src", ".jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // The orientation is written into the file's EXIF, and the bytes are read only after
        // saveAttributes, so they carry the tag.
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation"); saveAttributes() }
        val bytes = file.readBytes()
        val plane = object : ImageProxy.PlaneProxy {
            // Strides are 0 because the single plane carries only the compressed JPEG bytes.
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // Rotation is reported as 0, so any turning of the saved photo can come only from the
            // EXIF tag.
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        return object : ImageProxy {
            override fun close() { bytes.fill(0) } // as CameraX does, a closed image's buffer is gone
            override fun getCropRect() = Rect(0, 0, 40, 20)
            override fun setCropRect(rect: Rect?) {}
            override fun getFormat() = android.graphics.ImageFormat.JPEG
            override fun getHeight() = 20
            override fun getWidth() = 40
            override fun getPlanes() = arrayOf(plane)
            override fun getImageInfo() = info
            override fun getImage() = null
        }
    }

    /** What CameraX does once a picture is taken: hands the image to the controller's callback. */
    private fun takePicture(activity: CameraActivity, orientation: Int = 1) {
        // Orientation 1 is EXIF's normal orientation, so by default nothing is turned. The
        // callback gets the controller's own photo output.
        val controller = activity.cameraController!!
        val metadata = ImageCapture.Metadata()
        // onCaptureSuccess is called straight away on the test thread, with no CameraX capture
        // behind it, using a fresh image built by capture.
        ImageCaptureCallback(controller, controller.mediaResultHandler.photoOutput(), metadata).onCaptureSuccess(capture(orientation))
        awaitResult(activity)
    }

    @Test
    fun opensThePreviewOnceTheCameraIsAllowed() {
        // Both photo and recording are enabled, and photo mode is the one selected at start.
        val activity = open(intent().putExtra("enablePhoto", true).putExtra("enableRecording", true))
        val controller = activity.cameraController
        assertNotNull(controller)
        assertTrue(activity.isPhotoModeEnabled)
        assertEquals(activity.previewView, controller!!.previewView)
        // The provider may not be set yet, so this waits up to 40 rounds of 50 ms, about 2 s.
        repeat(40) { if (controller.cameraProvider == null) { Thread.sleep(50); idle() } }
        // The video use case is bound even though the activity opened in photo mode.
        assertTrue(controller.cameraProvider!!.isBound(controller.videoCapture!!))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeniedCameraPermissionDoesNotOpenTheCamera() {
        val activity = open(intent().putExtra("enablePhoto", true), grant = false)
        // The camera is the first permission the activity asks for.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The denial is passed in by hand, as if the system dialog had answered with request code
        // 100.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(activity.cameraController)
        // After a denial there is no controller, the activity finishes, and the
        // camera_permission_denied toast is shown.
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPhotoComesBackAsMediaPathTurnedByExifAndMirroredForTheFrontCamera() {
        // Registers FakeMediaStore under MediaStore's authority, so the photo output's insert
        // lands in a cache file whose path can be read back.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val activity = open(intent().putExtra("enablePhoto", true).putExtra("isStartWithFrontCamera", true)
            .putExtra("isMirrorFrontCamera", true).putExtra("manualCloseOnSuccess", true))
        takePicture(activity, ExifInterface.ORIENTATION_ROTATE_90)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // MEDIA_PATH holds a plain file path, here the DATA value that FakeMediaStore's query
        // returns.
        val path = shadowOf(activity).resultIntent.getStringExtra("MEDIA_PATH")!!
        val photo = BitmapFactory.decodeFile(path)
        // 40 x 20 turned a quarter: red top half goes right, then the mirror brings it left.
        assertEquals(20, photo.width)
        assertEquals(40, photo.height)
        // A quarter turn clockwise puts red in columns 10 to 19, and the mirror moves it to
        // columns 0 to 9. So at mid-height y 20, x 5 is red and x 15 is blue. Channels are
        // compared against 200 because JPEG is lossy.
        assertTrue(Color.red(photo.getPixel(5, 20)) > 200)
        assertTrue(Color.blue(photo.getPixel(15, 20)) > 200)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anImageCaptureIntentGetsThePictureAtItsExtraOutputOrAsData() {
        val target = File(app.cacheDir, "out.jpg")
        // A file URI in EXTRA_OUTPUT asks for the picture to be written to that file.
        val activity = open(intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target)))
        // The capture action turns on photo mode without the enablePhoto extra.
        assertTrue(activity.isPhotoModeEnabled)
        takePicture(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result's data echoes the EXTRA_OUTPUT URI, and the file decodes at the full 40-pixel
        // width, unturned at orientation 1.
        assertEquals(Uri.fromFile(target), shadowOf(activity).resultIntent.data)
        assertEquals(40, BitmapFactory.decodeFile(target.path).width)
        assertTrue(activity.isFinishing)

        // A second activity with no EXTRA_OUTPUT. FakeCamera.install finds the cameras from the
        // first open already present.
        val plain = open(intent(MediaStore.ACTION_IMAGE_CAPTURE))
        takePicture(plain)
        assertEquals(Activity.RESULT_OK, shadowOf(plain).resultCode)
        @Suppress("DEPRECATION")
        assertEquals(40, (shadowOf(plain).resultIntent.extras!!.get("data") as Bitmap).width)
    }

    @Test
    fun theSelfTimerCountsDownWithSoundsThenTakesThePhoto() {
        val activity = open(intent().putExtra("enablePhoto", true))
        // The package name plus _preferences is the default shared preferences file. The 3 s mode
        // is written after open, so the activity must read it when the shutter is clicked for this
        // test to pass.
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putInt("timer_mode", TimerMode.SECONDS_3.ordinal).commit()
        val player = activity.mediaSoundHelper.payload as SoundPlayer
        val pool = shadowOf(player.soundPool)
        // Marks both sounds as loaded in the shadow SoundPool, so that plays of them are recorded.
        listOf(SoundPlayer.countdown, SoundPlayer.timerSound).forEach { pool.notifyResourceLoaded(it, true) }
        // A fresh ImageCapture replaces the controller's one. With no camera behind it, the
        // capture the timer starts fails.
        activity.cameraController!!.imageCapture = ImageCapture.Builder().build()
        activity.shutter.performClick()
        // While counting down, the timer text shows and the lens switch is hidden.
        assertEquals(View.VISIBLE, activity.timerText.visibility)
        assertEquals(View.INVISIBLE, activity.toggleCamera.visibility)
        // Advances the looper clock by 3.1 s, just past the 3 s countdown, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertTrue(pool.wasResourcePlayed(SoundPlayer.countdown))
        assertTrue(pool.wasResourcePlayed(SoundPlayer.timerSound))
        // Once the countdown has run, it is cleared and its text is removed from the layout.
        assertNull(activity.timerCountdown)
        assertEquals(View.GONE, activity.timerText.visibility)
        // The use case has no camera on this host: the capture it started ends in the error toast.
        assertEquals(app.getString(R.string.photo_capture_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flashTogglesTheCaptureStateAndIcons() {
        val activity = open(intent().putExtra("enablePhoto", true))
        val controller = activity.cameraController!!
        // prepare runs first, so that imageCapture exists before the flash buttons act on it.
        controller.prepare()
        // The flashOff icon is the one shown while flash is off. Clicking it turns flash on and
        // swaps which icon is visible.
        activity.flashOff.performClick()
        assertEquals(View.VISIBLE, activity.flashOn.visibility)
        assertEquals(View.GONE, activity.flashOff.visibility)
        assertEquals(ImageCapture.FLASH_MODE_ON, controller.imageCapture!!.flashMode)
        activity.flashOn.performClick()
        assertEquals(View.GONE, activity.flashOn.visibility)
        assertEquals(View.VISIBLE, activity.flashOff.visibility)
        assertEquals(ImageCapture.FLASH_MODE_OFF, controller.imageCapture!!.flashMode)
    }

    @Test
    fun theLensSwitchesAndIsRemembered() {
        val activity = open(intent().putExtra("enablePhoto", true))
        // The same default preferences file the activity stores the lens choice in.
        val prefs = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
        // The back camera is used when the intent does not ask for the front one.
        assertFalse(activity.cameraController!!.isFrontCamera)
        activity.toggleCamera.performClick()
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, activity.cameraController!!.cameraSelector)
        // The stored lens is 0 after switching to front and 1 after switching back, the values of
        // CameraSelector's LENS_FACING_FRONT and LENS_FACING_BACK.
        assertEquals(0, prefs.getInt("last_used_camera_lens", -1))
        // Both flash icons are hidden while the front camera is in use.
        assertEquals(View.GONE, activity.flashOn.visibility)
        assertEquals(View.GONE, activity.flashOff.visibility)
        activity.toggleCamera.performClick()
        assertFalse(activity.cameraController!!.isFrontCamera)
        assertEquals(1, prefs.getInt("last_used_camera_lens", -1))
    }

    @Test
    fun theModeLabelsSwitchBetweenPhotoAndVideo() {
        val activity = open(intent().putExtra("enablePhoto", true).putExtra("enableRecording", true))
        // Clicking the video label leaves photo mode, and clicking the photo label returns to it.
        activity.scrollTvVideo.performClick()
        assertFalse(activity.isPhotoModeEnabled)
        activity.scrollTvPhoto.performClick()
        assertTrue(activity.isPhotoModeEnabled)
    }

    @Test
    fun aVideoShowsItsTimerStopsAtTheLimitAndComesBack() {
        // Recording only, with a 5 s limit.
        val activity = open(intent().putExtra("enableRecording", true).putExtra("maxRecordingSeconds", 5)
            .putExtra("manualCloseOnSuccess", true))
        // Without enablePhoto, the activity opens in video mode.
        assertFalse(activity.isPhotoModeEnabled)
        val controller = activity.cameraController!!
        val recording = RecordEvents.recording(Recorder.Builder().build())
        // An active recording is put on the controller so that reaching the limit has something to
        // stop.
        controller.recording = recording
        val listener = EventConsumer(controller, 2)
        // The consumer is called directly in place of CameraX's event stream.
        listener.accept(RecordEvents.start())
        assertEquals(View.VISIBLE, activity.videoRecCurrTimer.visibility)
        // Starting a recording shows the running time and hides the strip of mode labels.
        assertEquals(View.INVISIBLE, activity.horizontalScroll.visibility)
        // Home pressed and back: the recording goes on, and the mode strip stays hidden.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        assertEquals(View.INVISIBLE, activity.horizontalScroll.visibility)
        // This status event makes the timer read 00:00:04, which is still below the 5 s limit.
        listener.accept(RecordEvents.status(4))
        assertEquals("00:00:04", activity.videoRecCurrTimer.text.toString())
        assertTrue(controller.isRecording())
        // At 5 s the maxRecordingSeconds limit is reached and the recording is stopped.
        listener.accept(RecordEvents.status(5))
        assertFalse(controller.isRecording())
        val video = Uri.fromFile(File(app.cacheDir, "video.mp4"))
        // The finalize event carries the saved file's URI. Its path comes back as MEDIA_PATH with
        // RESULT_OK.
        listener.accept(RecordEvents.finalize(video))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(video.path, shadowOf(activity).resultIntent.getStringExtra("MEDIA_PATH"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraPhotoAndVideoErrorsShowTheirMessages() {
        val activity = open(intent().putExtra("enablePhoto", true))
        val controller = activity.cameraController!!
        // The callback is invoked as a function, with a CLOSED state carrying ERROR_CAMERA_IN_USE.
        CameraStateCallback(controller, 0)(CameraState.create(CameraState.Type.CLOSED, CameraState.StateError.create(CameraState.ERROR_CAMERA_IN_USE)))
        assertEquals(app.getString(R.string.camera_in_use), ShadowToast.getTextOfLatestToast())
        // A bare BitmapMediaOutput is enough here because only onError is called.
        ImageCaptureCallback(controller, BitmapMediaOutput(), ImageCapture.Metadata())
            .onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "disk", null))
        assertEquals(app.getString(R.string.photo_file_error), ShadowToast.getTextOfLatestToast())
        // A recording that fails for lack of storage shows video_storage_full.
        EventConsumer(controller, 2).accept(RecordEvents.failed(VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE))
        assertEquals(app.getString(R.string.video_storage_full), ShadowToast.getTextOfLatestToast())
        // The result code stays 0, RESULT_CANCELED, so none of the three errors set a success
        // result.
        assertEquals(0, shadowOf(activity).resultCode)
    }
}
