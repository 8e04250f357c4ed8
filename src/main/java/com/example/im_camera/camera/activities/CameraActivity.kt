/*
 * Runs a full-screen camera screen. onCreate binds the views, reads the launching Intent's extras
 * to choose photo, video or both modes, loads the sounds and asks for a permission, while
 * setupCameraViews builds the CameraController, the overlay and the button listeners. A shutter
 * press, from startCapture or the camera and volume keys, leads to a countdown, a photo capture or
 * a video toggle on the controller, and finished media comes back through returnResult, which may
 * rotate or mirror the saved JPEG before setting the activity result. captureMode,
 * recordingEnabled and photoEnabled together decide isPhotoModeEnabled, which both the shutter
 * path and the result path read, and onActivityResult persists access to document trees the user
 * picks and starts an export stream. The superclass onResume and onDestroy calls are made inside
 * applySystemBarColors and releaseCallbacks, so those helpers must stay in their lifecycle
 * methods.
 */
package com.example.im_camera.camera.activities

import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.exifinterface.media.ExifInterface
import app.camera.ui.CameraController
import com.bumptech.glide.util.Util
import com.example.im_camera.R
import config.LocaleContextWrapper
import export.StreamWriter
import camera.handlers.CameraControlClickListener
import camera.handlers.CameraUiRunnable
import camera.handlers.CaptureCountdownTimer
import camera.handlers.DeviceOrientationListener
import handlers.NoOpClickListener
import handlers.PermissionResultHandler
import handlers.TimerTextFactory
import camera.handlers.ZoomLevelObserver
import helpers.ColorHelper
import helpers.ColorMath
import helpers.PathResolver
import app.media2.PreferencesProvider
import helpers.StorageHelper
import helpers.ViewStateHelper
import helpers.WindowStyle
import helpers.hideKeyboard
import app.menu.TaggedHolder
import kotlin.jvm.internal.Ref
import media.CaptureCallbacks
import media.SoundPlayer
import ui.overlay.CircleOverlayView
import app.media.MultiRoleHolder
import storage.DocumentPaths
import storage.FileUtils
import storage.VersionUtils
import timer.TimerMode
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern

/**
 * 相机页：基于 CameraX + CameraController，
 * 提供预览、拍照/录像、模式切换、方向监听等功能。
 */
class CameraActivity : AppCompatActivity() {

    // ---- 顶层生命周期 / 状态 ----
    var applyBackgroundColor: Boolean = true
    /**
     * Set when a hardware key starts a capture and cleared in onKeyUp, so the repeated onKeyDown
     * events of a held key start only one capture.
     */
    var shutterPressed = false

    // ---- UI ----
    lateinit var viewHolder: ConstraintLayout
    lateinit var previewView: PreviewView
    lateinit var timerText: TextSwitcher
    lateinit var shutterAnimation: View
    lateinit var flashOn: ImageView
    lateinit var flashOff: ImageView
    lateinit var tvVideo: TextView
    lateinit var tvPhoto: TextView
    /**
     * Each assignment in this class stores 0 or 1, and selectVideoMode and selectPhotoMode switch
     * it at run time. isPhotoModeEnabled and the scroll layout listener in onCreate read it.
     */
    var captureMode: Int = 0 // 1 = photo, 0 = video
    /**
     * In this class it is read only by returnResult, where rotating the saved photo happens only
     * while it is 0.
     */
    var iconRotation: Int = 0
    lateinit var horizontalScroll: HorizontalScrollView
    lateinit var scrollTvVideo: TextView
    lateinit var scrollTvPhoto: TextView
    lateinit var tvTitle: TextView

    // 顶/底透明条（保留 UI）
    lateinit var topBg: View
    /**
     * Gets a no-op click listener in onCreate, as does topBg, so taps on the bars are consumed and
     * never reach the preview underneath.
     */
    lateinit var bottomOverlay: View
    lateinit var tvZoom: TextView

    // ---- 回调 / 存储 ----
    val zoomObserver: ZoomLevelObserver = ZoomLevelObserver(this)
    /**
     * Source path that onActivityResult copies into srcPath, and each storage-access branch judges
     * the picked tree against it.
     */
    val savedPath: String = ""
    /**
     * Handed to the StreamWriter that is started for request code 1006, together with the stream
     * opened on the chosen document.
     */
    val savedFiles: MutableMap<String, String> = mutableMapOf()

    /**
     * Passed to requestPermissions. onRequestPermissionsResult invokes permissionCallback only
     * when the returned code matches this one.
     */
    val permissionRequestCode = 100
    /**
     * Holds the callback of the single outstanding requestPermission call. A newer call replaces
     * it, and releaseCallbacks clears it.
     */
    var permissionCallback: ((Boolean) -> Unit)? = null
    /**
     * True from the moment a system permission dialog is requested until its result arrives, so
     * onPause, which the dialog triggers, leaves a running countdown alone.
     */
    var isPermissionRequestPending = false

    // ---- 方向 / Overlay ----
    var orientationCode = 0
    /**
     * Display width divided by display height, set once in onCreate. For example, a 1080x2400
     * screen gives 0.45.
     */
    var aspectRatio: Float = 0f
    val overlayScale: Float = 0.495f

    /**
     * Created in onCreate, enabled in onResume and disabled in onPause, so it must exist before
     * the first onResume.
     */
    lateinit var mOrientationEventListener: DeviceOrientationListener
    lateinit var overlayView: CircleOverlayView

    // ---- 音效 ----
    lateinit var mediaSoundHelper: TaggedHolder

    // ---- Camera 逻辑 ----
    var cameraController: CameraController? = null

    // ---- 拍照倒计时 ----
    var timerCountdown: CountDownTimer? = null
    var recordingEnabled: Boolean = false
    var maxRecordingSeconds: Int = 0
    var photoEnabled: Boolean = false
    var manualCloseOnSuccess: Boolean = false
    var videoResolutionType: String = "SD"

    var isMirrorFrontCamera: Boolean = false

    // ---- 录制状态 ----
    var isFlashOn = false
    lateinit var videoRecCurrTimer: TextView
    lateinit var iconClose: ImageView
    lateinit var toggleCamera: ImageView
    lateinit var shutter: ImageView

    companion object {
        /**
         * True for external-storage document trees whose tree document id contains ":Android",
         * such as "primary:Android/data". The authority test runs first, and && skips
         * getTreeDocumentId for any other provider.
         */
        fun Uri.isAndroidDataUri(): Boolean =
            authority == "com.android.externalstorage.documents" &&
                DocumentsContract.getTreeDocumentId(this).contains(":Android")

        /**
         * Same authority test, but it accepts any tree id containing "primary". So
         * "primary:Android/data" passes both helpers, while an Android folder on another volume
         * passes only isAndroidDataUri.
         */
        fun Uri.isPrimaryStorageUri(): Boolean =
            authority == "com.android.externalstorage.documents" &&
                DocumentsContract.getTreeDocumentId(this).contains("primary")
    }

    /**
     * Puts the screen into its recording layout. The mode strip is hidden but keeps its space, the
     * running timer is shown, and the camera switch and close buttons are disabled. The final UI
     * step is queued through the shutter view so that it runs on the UI thread after this method
     * returns.
     */
    fun enterRecordingUiMode() {
        horizontalScroll.visibility = View.INVISIBLE
        videoRecCurrTimer.isVisible = true

        ViewStateHelper.disable(toggleCamera)
        ViewStateHelper.disable(iconClose)
        shutter.post(CameraUiRunnable(this, 0))
    }

    /**
     * Forwards the state to the controller when one exists and always updates the local flag.
     * While cameraController is still null, only isFlashOn changes.
     */
    fun setCaptureState(captureState: Int) {
        cameraController?.applyCaptureState(captureState)

        // isFlashOn is true only for state 1. Every other state counts as flash off.
        isFlashOn = captureState == 1
    }

    /**
     * Scrolls the mode strip to its right end, highlights the video label, plays the flash and
     * sets captureMode to 0. With a 600 px child in a 400 px container, the target is 200. Before
     * layout both widths are 0, so the target is 0 and the global layout listener in onCreate
     * repeats the scroll later.
     */
    fun selectVideoMode() {
        val containerWidth = horizontalScroll.width
        val contentWidth = horizontalScroll.getChildAt(0).width
        val targetScroll = contentWidth - containerWidth

        horizontalScroll.smoothScrollTo(targetScroll, 0)
        scrollTvVideo.setTextColor(getColor(R.color.colorCaptureTicks))
        scrollTvPhoto.setTextColor(getColor(R.color.photo_mode_captured_ticks))
        playShutterAnimation()

        captureMode = 0
    }

    /**
     * Counterpart of selectVideoMode: it scrolls back to x = 0, swaps the two label colours, plays
     * the flash and sets captureMode to 1.
     */
    fun selectPhotoMode() {
        horizontalScroll.smoothScrollTo(0, 0)
        scrollTvVideo.setTextColor(getColor(R.color.photo_mode_captured_ticks))
        scrollTvPhoto.setTextColor(getColor(R.color.colorCaptureTicks))
        playShutterAnimation()
        captureMode = 1
    }

    /**
     * Reads the _ID of the first row in the image or video collection through StorageHelper.query.
     * No row, a null cursor or any exception gives 0 and an early return, and use closes the
     * cursor once it is open.
     */
    fun refreshLatestMedia(isPhotoMode: Boolean) {
        val uri = if (isPhotoMode) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        val latestId = try {
            StorageHelper
                .query(this, uri, arrayOf(MediaStore.MediaColumns._ID))
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // getColumnIndex returns -1 for a missing column, so the projection above
                        // must keep _ID for getLong to read the right column.
                        val idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                        cursor.getLong(idIndex)
                    } else {
                        0L
                    }
                } ?: 0L
        } catch (_: Exception) {
            0L
        }

        if (latestId == 0L) {
            return
        }
    }

    /**
     * 点击快门：
     * - 照片：如设置了定时，先跑倒计时；否则直接拍照
     * - 视频：启动/停止录制
     */
    fun startCapture() {
        // A press while a countdown is running cancels it instead of starting another capture, so
        // the shutter also works as a cancel button during the timer.
        if (timerCountdown != null) {
            cancelCountdown()
            return
        }

        // Reading isPhotoModeEnabled also writes the mode to preferences on every call.
        if (isPhotoModeEnabled) {
            val sharedPreferences = PreferencesProvider.get(this)

            // 获取计时模式
            val values = TimerMode.values()
            // The timer mode is stored as an enum ordinal, and getOrNull turns any index outside
            // the current enum range into OFF instead of throwing.
            val savedIndex = sharedPreferences.prefs.getInt("timer_mode", TimerMode.OFF.ordinal)
            val currentMode = values.getOrNull(savedIndex) ?: TimerMode.OFF

            // Countdown path: the camera switch, close button and mode strip are disabled and
            // hidden so the setup can't change during the delay. cancelCountdown restores all
            // three.
            if (currentMode != TimerMode.OFF) {
                // 隐藏 UI 元素
                listOf(toggleCamera, iconClose, horizontalScroll).forEach { view ->
                    ViewStateHelper.disable(view)
                    view.visibility = View.INVISIBLE
                }

                // 设置快门状态
                shutter.setImageState(intArrayOf(R.attr.state_capturing), true)
                timerText.visibility = View.VISIBLE

                // Boxed flag that starts as true and is passed by reference, so the timer object
                // and this activity share the same value.
                val isCountingDown = Ref.BooleanRef().apply { element = true }

                // The started timer is stored so that a second shutter press, onPause or
                // cancelCountdown can stop it. While this field is non-null, startCapture only
                // cancels.
                timerCountdown = CaptureCountdownTimer(
                    activity = this,
                    finishedState = isCountingDown,
                    millisInFuture = currentMode.durationMillis,
                ).start()
            } else {
                // No timer is set, so the photo is taken at once. The ?. call does nothing while
                // cameraController is still null.
                cameraController?.capturePhoto()
            }
        } else {
            // Video mode: the controller switches between starting and stopping a recording.
            cameraController?.toggleVideo()
        }
    }

    /**
     * When the use_english preference is set and the API level is below 33, the activity gets a
     * configuration context with an English locale. On 33 and above, or without the preference,
     * the base context is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        val enforceEnglish = StorageHelper.preferences(newBase).prefs.getBoolean("use_english", false)

        if (enforceEnglish && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val config = newBase.resources.configuration

            val currentLocale = config.locales[0]
            // Only non-English locales are replaced. Locale.setDefault also changes the
            // process-wide default, so other code that formats with the default locale sees
            // English too. For example, a device in zh gets en, while a device in en-GB keeps
            // en-GB.
            if (currentLocale.language != "en") {
                val locale = Locale("en")
                Locale.setDefault(locale)

                config.setLocale(locale)
            }
            val newContext = newBase.createConfigurationContext(config)

            super.attachBaseContext(LocaleContextWrapper(newContext))
            return
        }
        super.attachBaseContext(newBase)
    }

    /**
     * 取消倒计时（用户取消/退出时调用）
     */
    fun cancelCountdown() {
        // Stops the countdown sound first. first() throws NoSuchElementException if no entry
        // matches, so the timer sound loaded in onCreate must still be registered.
        val mediaSound = mediaSoundHelper.payload as SoundPlayer
        val entry = mediaSound.entries.first { it.sound == SoundPlayer.timerSound }
        // The state check and the stop run under the entry's own lock, which onDestroy also takes
        // while resetting entries, so the stream id can't be cleared between the check and the
        // stop.
        synchronized(entry) {
            // 3 = 正在播放
            if (entry.state == 3) {
                mediaSound.soundPool!!.stop(entry.streamId)
            }
        }

        // Clearing the field matters because startCapture treats any non-null timer as a running
        // countdown.
        timerCountdown?.cancel()
        timerCountdown = null

        // Restores exactly the three views that startCapture hid for the countdown.
        listOf(toggleCamera, iconClose, horizontalScroll).forEach { view ->
            ViewStateHelper.enable(view)
            view.visibility = View.VISIBLE
        }

        timerText.visibility = View.GONE
        // A negative attribute id in a state set means that state is absent, so this removes the
        // state_capturing that startCapture set.
        shutter.setImageState(intArrayOf(-R.attr.state_capturing), true)
    }

    /**
     * 快门闪烁动画
     */
    fun playShutterAnimation() {
        // Alpha is reset to 1 first so that repeated calls restart the fade from fully opaque. It
        // then fades to 0 over 300 ms.
        shutterAnimation.alpha = 1f
        shutterAnimation
            .animate()
            .alpha(0f)
            .setDuration(300)
            .start()
    }

    /**
     * Calls onResult synchronously with true when StorageHelper already reports the permission,
     * without touching isPermissionRequestPending. Otherwise it stores the callback, marks a
     * request as pending and asks the system, whose answer arrives in onRequestPermissionsResult.
     */
    fun requestPermission(permission: Int, onResult: (Boolean) -> Unit) {
        // Dropping the previous callback first means an earlier unanswered request never fires
        // once a new one has started.
        permissionCallback = null

        if (StorageHelper.hasPermission(this, permission)) {
            onResult(true)
            return
        }

        // Store the lambda
        isPermissionRequestPending = true
        permissionCallback = onResult

        // StorageHelper maps the int permission to its Android permission string, and only that
        // single permission is requested.
        val androidPermission = StorageHelper.permissionName(this, permission)
        ActivityCompat.requestPermissions(this, arrayOf(androidPermission), permissionRequestCode)
    }

    // =========================
    // 生命周期
    // =========================

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Each branch below judges the returned tree URI against this path.
        val srcPath = savedPath
        super.onActivityResult(requestCode, resultCode, intent)

        // Takes characters 9 to 17 of the path. For "/storage/ABCD-1234/DCIM" this is "ABCD-1234",
        // because "/storage/" is exactly nine characters long. Paths shorter than 18 characters
        // throw here, which gives an empty key.
        val maybeVolumeKey =
            try {
                srcPath.substring(9, 18)
            } catch (_: Exception) {
                ""
            }

        // Matches two groups of four alphanumeric characters joined by a dash, like the key in the
        // example above. Only the 1001 and 1002 branches use it.
        val pattern: Pattern = Pattern.compile("^[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$")

        // Each branch acts only on RESULT_OK with a non-null data URI, and a cancelled picker
        // simply returns.
        if (requestCode == 1008) {
            if (resultCode == RESULT_OK) {
                val treeUri = intent?.data ?: return
                // The expected document id is the volume name from DocumentPaths, a colon, and
                // srcPath made relative to the storage root or, failing that, to the volume name.
                val rootPath = DocumentPaths.getVolumeName(this, srcPath)

                var relative: String
                // Paths under StorageHelper's storage path are made relative to it. Other paths
                // lose everything up to the first occurrence of rootPath, and substringAfter
                // returns srcPath whole when rootPath is not found. trimStart then turns
                // "/DCIM/Camera" into "DCIM/Camera".
                if (srcPath.startsWith(StorageHelper.getStoragePath(this), ignoreCase = false)) {
                    relative = srcPath.substring(StorageHelper.getStoragePath(this).length)
                    relative = relative.trimStart('/')
                } else {
                    relative = srcPath.substringAfter(rootPath, srcPath)
                    relative = relative.trimStart('/')
                }

                // Built as a document URI with id "rootPath:relative" and compared by Uri equality
                // with what the picker returned. Only an exact match gets permissions.
                val expected =
                    DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "$rootPath:$relative",
                    )

                if (treeUri != expected) {
                    StorageHelper.showToast(this, 0, "Wrong folder selected, please select path$srcPath")
                } else {
                    // Persisting both read and write grants keeps access to the tree across
                    // restarts. takePersistableUriPermission throws SecurityException if the
                    // returned URI did not carry those grants.
                    this.applicationContext.contentResolver.takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                }
            }
        } else if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                val treeUri = intent?.data ?: return
                // A pick that differs from the tree DocumentPaths expects is not persisted.
                // Instead, a path rebuilt from the storage root is shown as a hint.
                if (treeUri != DocumentPaths.getTreeUri(this, srcPath)) {
                    val resolved = PathResolver.resolvePath(srcPath, this, DocumentPaths.getDocumentPath(this, srcPath))
                    var relative = resolved.trimEnd('/')
                    val rootPath = PathResolver.getRootPath(this, resolved)
                    val orgPath: String
                    // When the resolved root is just "/", the storage root is put in front.
                    // Otherwise the first occurrence of rootPath is replaced by it, so root "/sd"
                    // with storage root "/storage/card" turns "/sd/DCIM" into
                    // "/storage/card/DCIM".
                    if (rootPath == "/") {
                        orgPath = FileUtils.getStorageRoot(this, rootPath)
                        relative = "$orgPath$relative"
                    } else {
                        orgPath = FileUtils.getStorageRoot(this, rootPath)
                        relative = relative.replaceFirst(rootPath, orgPath)
                    }
                    StorageHelper.showToast(this, 0, relative)
                    return
                }
                this.applicationContext.contentResolver.takePersistableUriPermission(
                    treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
            }
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                val treeUri = intent?.data ?: return

                // The tree must point into an Android folder. For SD card or OTG paths it must
                // also be on a non-primary volume of the external-storage provider, while all
                // other paths require the primary volume.
                val likelyCorrectRoot: Boolean =
                    if (FileUtils.isPathOnSd(this, srcPath)) {
                        treeUri.authority == "com.android.externalstorage.documents" &&
                            !treeUri.isPrimaryStorageUri() && treeUri.isAndroidDataUri()
                    } else if (FileUtils.isPathOnOtg(this, srcPath)) {
                        treeUri.authority == "com.android.externalstorage.documents" &&
                            !treeUri.isPrimaryStorageUri() && treeUri.isAndroidDataUri()
                    } else {
                        treeUri.isPrimaryStorageUri() && treeUri.isAndroidDataUri()
                    }

                if (likelyCorrectRoot) {
                    // A tree already saved as the OTG or SD-card root is refused even when it
                    // looks correct, so one tree is not stored under two roles.
                    if (intent.dataString != StorageHelper.preferences(this).getOtgUri() &&
                        intent.dataString != StorageHelper.preferences(this).getSdCardUri()
                    ) {
                        val selectedUri = intent.data
                        // The tree is saved for srcPath before the grant is taken, so if
                        // takePersistableUriPermission then throws, the saved URI stays.
                        FileUtils.saveTreeUri(this, srcPath, selectedUri.toString())

                        val contentResolver = this.applicationContext.contentResolver
                        contentResolver.takePersistableUriPermission(
                            selectedUri!!,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    } else {
                        StorageHelper.showToast(
                            this,
                            0,
                            "  Wrong folder selected, please select path " +
                                FileUtils.getDisplayPath(this, srcPath),
                        )
                    }
                } else {
                    StorageHelper.showToast(
                        this,
                        0,
                        "Wrong folder selected, please select path" +
                            FileUtils.getDisplayPath(this, srcPath),
                    )
                    // Wrong pick: the tree picker is opened again with the same request code, so
                    // this branch runs again until a valid folder is chosen or the picker is
                    // cancelled. On Lollipop and later it starts at the display path of srcPath.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    if (VersionUtils.hasLollipop()) {
                        intent.putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            FileUtils.getInitialUri(this, FileUtils.getDisplayPath(this, srcPath)),
                        )
                    }

                    // startActivityForResult can throw, for example ActivityNotFoundException when
                    // no document picker exists, and the error is shown instead of crashing.
                    try {
                        startActivityForResult(intent, requestCode)
                    } catch (error: Exception) {
                        StorageHelper.showError(this, error)
                    }
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode == RESULT_OK) {
                val treeUri = intent?.data ?: return

                // When the path holds a key of the expected form, the picked tree's string must
                // contain it, and otherwise any tree passes this test. For example, key
                // "ABCD-1234" accepts ".../tree/ABCD-1234%3A" and rejects ".../tree/primary%3A".
                val matches =
                    if (maybeVolumeKey.isNotEmpty() && pattern.matcher(maybeVolumeKey).matches()) {
                        if (pattern.matcher(maybeVolumeKey).matches()) {
                            intent.dataString!!.contains(maybeVolumeKey)
                        } else {
                            false
                        }
                    } else {
                        true
                    }

                // Only a volume root is accepted. The decoded last path segment must end in a
                // colon, as "ABCD-1234:" does, and it must not be the primary volume.
                if (treeUri.authority == "com.android.externalstorage.documents") {
                    val isRootUri = treeUri.lastPathSegment?.endsWith(":") ?: false
                    if (isRootUri && !treeUri.isPrimaryStorageUri() && matches) {
                        // The SD-card slot refuses the tree already stored as the OTG root.
                        if (intent.dataString == StorageHelper.preferences(this).getOtgUri()) {
                            StorageHelper.showToast(
                                this,
                                0,
                                "SD card and USB device paths cannot be the same",
                            )
                            return
                        }

                        val selectedUri = intent.data
                        // Stores the tree string as the SD-card URI, then persists read and write
                        // access to it.
                        StorageHelper.preferences(this).setSdCardUri(selectedUri.toString())

                        val contentResolver = this.applicationContext.contentResolver
                        contentResolver.takePersistableUriPermission(
                            selectedUri!!,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                        return
                    }
                }

                // Every case that reaches this point lands here, including a different authority
                // or a tree that is not a root. It shows the toast and opens the picker again,
                // this time without an initial URI.
                StorageHelper.showToast(
                    this,
                    0,
                    "Wrong folder selected, please select the main folder of your SD card",
                )

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                try {
                    startActivityForResult(intent, requestCode)
                } catch (error: Exception) {
                    StorageHelper.showError(this, error)
                }
            }
        } else if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                val treeUri = intent?.data ?: return

                val matches =
                    if (maybeVolumeKey.isNotEmpty() && pattern.matcher(maybeVolumeKey).matches()) {
                        if (pattern.matcher(maybeVolumeKey).matches()) {
                            intent.dataString!!.contains(maybeVolumeKey)
                        } else {
                            false
                        }
                    } else {
                        true
                    }

                if (treeUri.authority == "com.android.externalstorage.documents") {
                    val isRootUri = treeUri.lastPathSegment?.endsWith(":") ?: false
                    if (isRootUri && !treeUri.isPrimaryStorageUri() && matches) {
                        // Same check for the OTG slot: the stored SD-card tree is refused.
                        if (intent.dataString == StorageHelper.preferences(this).getSdCardUri()) {
                            StorageHelper.showToast(
                                this,
                                0,
                                "SD card and USB device paths cannot be the same",
                            )
                            return
                        }

                        // Stores the tree string under otg_tree_uri_2, then derives a partition
                        // name from getOtgUri().
                        StorageHelper
                            .preferences(this)
                            .prefs
                            .edit()
                            .putString("otg_tree_uri_2", intent.dataString!!)
                            .apply()

                        val holder = StorageHelper.preferences(this)
                        // Derives the partition name: ".../tree/ABCD-1234%3A" loses the trailing
                        // "%3A", keeps only what follows the last slash, and becomes "ABCD-1234".
                        val otgPartition = StorageHelper.preferences(this).getOtgUri()
                            .removeSuffix("%3A")
                            .substringAfterLast('/')
                            .trimEnd('/')
                        holder.prefs.edit().putString("otg_partition_2", otgPartition).apply()

                        // Runs after both preference writes, which apply() has already placed in
                        // the in-memory preferences.
                        FileUtils.saveOtgPath(this)

                        val contentResolver = this.applicationContext.contentResolver
                        contentResolver.takePersistableUriPermission(
                            intent.data!!,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                        return
                    }
                }

                // Same fallback as in the SD-card branch: a toast, then the picker opens again
                // with request code 1001.
                StorageHelper.showToast(
                    this,
                    0,
                    "Wrong folder selected, please select the main folder of your USB device",
                )

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                try {
                    startActivityForResult(intent, requestCode)
                } catch (error: Exception) {
                    StorageHelper.showError(this, error)
                }
            }
        } else if (requestCode == 1006) {
            // Writes to the document the user chose. The stream is opened on the main thread and
            // handed, together with savedFiles, to a StreamWriter run through
            // VersionUtils.runInBackground.
            if (resultCode == RESULT_OK && intent != null && intent.data != null) {
                val outputStream = contentResolver.openOutputStream(intent.data!!)
                // openOutputStream returns null when the provider gives no stream, and in that
                // case only a toast is shown.
                if (outputStream == null) {
                    StorageHelper.showToast(this, 0, "An unknown error occurred")
                } else {
                    VersionUtils.runInBackground(
                        StreamWriter(
                            outputStream,
                            this,
                            savedFiles,
                            4,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Nothing is laid out again here, so the views keep their current state for any change
     * delivered to this method.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Cleared before super.onCreate, and it is assigned nowhere else, so applySystemBarColors
        // never paints the window background for this screen.
        applyBackgroundColor = false

        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, because the framework rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // --- 0) 基础初始化 ---

        setContentView(R.layout.activity_camera)

        // All lateinit views are bound right after setContentView. Methods such as selectVideoMode
        // or cancelCountdown throw UninitializedPropertyAccessException if they are called before
        // this point.
        videoRecCurrTimer = findViewById(R.id.video_rec_timer)
        iconClose = findViewById(R.id.icon_close)
        toggleCamera = findViewById(R.id.toggle_camera)
        shutter = findViewById(R.id.shutter_icon)
        viewHolder = findViewById(R.id.view_holder)
        previewView = findViewById(R.id.preview_view)
        timerText = findViewById(R.id.timer_text)
        shutterAnimation = findViewById(R.id.shutter_animation)
        flashOn = findViewById(R.id.flash_on)
        flashOff = findViewById(R.id.flash_off)
        tvVideo = findViewById(R.id.tv_video)
        tvPhoto = findViewById(R.id.tv_photo)
        horizontalScroll = findViewById(R.id.mode_scroll)
        scrollTvVideo = findViewById(R.id.scroll_tv_video)
        scrollTvPhoto = findViewById(R.id.scroll_tv_photo)
        tvTitle = findViewById(R.id.title)
        topBg = findViewById(R.id.top_bg)
        bottomOverlay = findViewById(R.id.bottom_overlay)
        tvZoom = findViewById(R.id.tv_zoom)

        // 默认显示闪光灯关闭按钮
        flashOn.visibility = View.GONE
        // Flash starts off, with only the off icon visible. Each icon hands its tap to a
        // CameraControlClickListener with its own selector.
        flashOff.visibility = View.VISIBLE
        isFlashOn = false

        // 闪光灯开关
        flashOff.setOnClickListener(CameraControlClickListener(this, 6))
        flashOn.setOnClickListener(CameraControlClickListener(this, 5))

        // ---- 模式切换 ----
        horizontalScroll.viewTreeObserver.addOnGlobalLayoutListener {
            // Before layout the widths are 0. The scroll to the far end is repeated after each
            // layout while captureMode is 0.
            if (captureMode == 0) {
                horizontalScroll.scrollTo(horizontalScroll.getChildAt(0).width - horizontalScroll.width, 0)
            }
        }
        // Tapping a label switches the mode directly, and both handlers also play the shutter
        // flash.
        scrollTvVideo.setOnClickListener { selectVideoMode() }
        scrollTvPhoto.setOnClickListener { selectPhotoMode() }
        // ---- 1) 拦截触摸：顶/底遮罩避免透传 ----
        bottomOverlay.setOnClickListener(NoOpClickListener())
        topBg.setOnClickListener(NoOpClickListener())

        // ---- 2) 屏幕宽高比 ----
        val displayMetrics = resources.displayMetrics
        aspectRatio = displayMetrics.widthPixels.toFloat() / displayMetrics.heightPixels.toFloat()

        // Launch options come from Intent extras with defaults when absent: no recording, no
        // photo, 0 for the length limit and SD resolution.
        recordingEnabled = intent.getBooleanExtra("enableRecording", false)
        maxRecordingSeconds = intent.getIntExtra("maxRecordingSeconds", 0)
        photoEnabled = intent.getBooleanExtra("enablePhoto", false)
        manualCloseOnSuccess = intent.getBooleanExtra("manualCloseOnSuccess", false)

        val resolutionString: String? = intent.getStringExtra("videoResolutionType")
        videoResolutionType = resolutionString ?: "SD"
        // Mirroring is applied later in returnResult, and only to pictures from the front camera.
        isMirrorFrontCamera = intent.getBooleanExtra("isMirrorFrontCamera", false)

        val isStartWithFrontCamera: Boolean =
            intent.getBooleanExtra(
                "isStartWithFrontCamera",
                false,
            )
        val initialLens =
            if (isStartWithFrontCamera) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
        val sharedPreferences = PreferencesProvider.get(this)
        // 0 表示 Front，1 表示 Back
        val cameraId = if (initialLens == CameraSelector.DEFAULT_FRONT_CAMERA) 0 else 1
        // Written with apply(), so the write reaches disk asynchronously. Only the lens the
        // activity starts with is written here.
        sharedPreferences.prefs.edit().putInt("last_used_camera_lens", cameraId).apply()

        // There are three launch setups. Both modes show the mode strip and start in photo mode.
        // One mode alone hides the strip but keeps its space, and shows a fixed label. With
        // neither flag set, nothing here changes, so captureMode and the visibility of all three
        // views stay as they were.
        if (photoEnabled && recordingEnabled) {
            horizontalScroll.isVisible = true
            tvPhoto.isVisible = false
            tvVideo.isVisible = false
            captureMode = 1
        } else if (photoEnabled && !recordingEnabled) {
            setupPhotoShutter()
            horizontalScroll.isInvisible = true
            tvPhoto.isVisible = true
            tvVideo.isVisible = false
            captureMode = 1
        } else if (!photoEnabled && recordingEnabled) {
            setupVideoShutter()
            horizontalScroll.isInvisible = true
            tvPhoto.isVisible = false
            tvVideo.isVisible = true
            captureMode = 0
        }

        shutterPressed = false

        // 音效
        mediaSoundHelper = TaggedHolder(this@CameraActivity)
        val player = mediaSoundHelper.payload as SoundPlayer
        // All five sounds are loaded up front. cancelCountdown later finds the timerSound entry by
        // comparing each entry's sound for equality.
        player.load(SoundPlayer.countdown)
        player.load(SoundPlayer.startRecording)
        player.load(SoundPlayer.shutter)
        player.load(SoundPlayer.stopRecording)
        player.load(SoundPlayer.timerSound)

        // --- 3) 请求权限 ---
        requestPermission(3, PermissionResultHandler(this, 0))

        // 隐藏 ActionBar
        supportActionBar?.hide()

        // 方向监听
        mOrientationEventListener = DeviceOrientationListener(this@CameraActivity)

        // 隐藏系统栏
        val insetsController = ViewCompat.getWindowInsetsController(window.decorView)
        // The status bar is hidden but can be shown briefly with a swipe.
        // getWindowInsetsController may return null, and then onResume falls back to system UI
        // flags.
        insetsController?.hide(WindowInsetsCompat.Type.statusBars())
        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 锁屏显示设置
        setShowWhenLocked(true)
        // Lets the camera screen appear over the lock screen and turns the display on when the
        // activity is launched.
        setTurnScreenOn(true)

        // cameraController is assigned only in setupCameraViews, so this hides both flash icons
        // only if that method already ran during onCreate and chose the front lens.
        if (cameraController?.isFrontCamera == true) {
            flashOff.isVisible = false
            flashOn.isVisible = false
        }
    }

    override fun onDestroy() {
        // releaseCallbacks makes the required superclass onDestroy call and clears
        // permissionCallback, so it must stay in this method.
        releaseCallbacks()
        cameraController = null

        // Each entry is reset under its own lock before the pool is released. cancelCountdown,
        // which takes the same lock, then reads a state that is no longer 3.
        val mediaSound = mediaSoundHelper.payload as SoundPlayer
        if (mediaSound.soundPool != null) {
            for (entry in mediaSound.entries) {
                synchronized(entry) {
                    entry.state = 0
                    entry.soundId = 0
                    entry.streamId = 0
                }
            }
            mediaSound.soundPool?.release()
            mediaSound.soundPool = null
        }
        // The pending playback task is removed from the player's handler so it can't run after
        // teardown. Then the MediaPlayer is released and dropped.
        val playbackTask = mediaSound.playbackTask
        if (playbackTask != null) {
            mediaSound.handler.removeCallbacks(playbackTask)
        }
        mediaSound.playbackTask = null
        mediaSound.mediaPlayer?.release()
        mediaSound.mediaPlayer = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // A camera key starts at most one capture per press, because shutterPressed blocks the
        // auto-repeated onKeyDown events until onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_CAMERA && !shutterPressed) {
            shutterPressed = true
            startCapture()
            return true
        }

        // 处理音量键
        if (!shutterPressed &&
            PreferencesProvider.get(this).prefs.getBoolean("volume_buttons_as_shutter", false) &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        ) {
            // Volume keys act as a shutter only when volume_buttons_as_shutter is enabled.
            // Otherwise they fall through to the default handler and change the volume.
            shutterPressed = true
            startCapture()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // 任何一个快门键松开就清除状态
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_CAMERA
        ) {
            // Any of the three keys releases the latch, even a volume key that did not start a
            // capture.
            shutterPressed = false
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button hides the keyboard on the main thread, posting that work there when called
        // from another thread, and then finishes the activity.
        if (item.itemId == android.R.id.home) {
            if (Util.isOnMainThread()) {
                hideKeyboard(this@CameraActivity)
            } else {
                Handler(Looper.getMainLooper()).post(CameraUiRunnable(this, 2))
            }

            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Keep-screen-on is removed here and added back in onResume.
        super.onPause()

        // 取消屏幕常亮
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // A permission dialog pauses the activity, so skipping the cancel while a request is
        // pending keeps a running countdown alive across that dialog.
        if (!isPermissionRequestPending && timerCountdown != null) {
            cancelCountdown()
        }

        // Orientation events stop while paused and start again in onResume.
        mOrientationEventListener.disable()

        // Reading isPhotoModeEnabled also stores the mode through setCameraPhotoMode. The
        // permission queries below depend on the mode and the API level: 33 and later, an extra
        // alternative from 34, and another pair below 33.
        val photoMode: Boolean = isPhotoModeEnabled
        if (photoMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var hasMediaPermission =
                    StorageHelper.hasPermission(this, 18) || StorageHelper.hasPermission(this, 19)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    hasMediaPermission =
                        hasMediaPermission ||
                            StorageHelper.hasPermission(this, 23)
                }

                if (hasMediaPermission) {
                    StorageHelper.hasPermission(this, 3)
                }
            } else if (StorageHelper.hasPermission(this, 2) &&
                StorageHelper.hasPermission(this, 1)
            ) {
                StorageHelper.hasPermission(this, 3)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                var hasPermission = StorageHelper.hasPermission(this, 19)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    hasPermission =
                        hasPermission || StorageHelper.hasPermission(this, 23)
                }

                if (hasPermission && StorageHelper.hasPermission(this, 3)) {
                    StorageHelper.hasPermission(this, 4)
                }
            } else if (StorageHelper.hasPermission(this, 2) &&
                StorageHelper.hasPermission(this, 3)
            ) {
                StorageHelper.hasPermission(this, 4)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 权限请求结束，解锁 Pending 标志
        isPermissionRequestPending = false

        // The platform delivers an empty grantResults when the request is interrupted, and then
        // the callback does not fire. Only the first result counts, because only one permission is
        // requested.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty()) {
            val granted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The callback is not cleared after it runs. It stays until the next requestPermission
            // or releaseCallbacks.
            permissionCallback?.invoke(granted)
        }
    }

    override fun onResume() {
        // This must come first, because applySystemBarColors makes the superclass onResume call
        // before it colours the bars.
        applySystemBarColors()

        // Reads isPhotoModeEnabled, which also writes the mode to preferences.
        refreshLatestMedia(isPhotoModeEnabled)

        // onResume already runs on the main thread, so runOnUiThread runs this CameraUiRunnable
        // immediately instead of posting it.
        runOnUiThread(CameraUiRunnable(this, 1))

        // 启动方向监听
        mOrientationEventListener.enable()

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 导航栏设为黑色
        window.setNavigationBarColor(getColor(android.R.color.black))

        // 无法获取 InsetsController 时，改用全屏标志
        val rootView = window.decorView
        // When no insets controller is available, the deprecated flags hide the status bar and lay
        // content out behind the navigation bar.
        val insetsController = ViewCompat.getWindowInsetsController(rootView)

        if (insetsController == null) {
            rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
    }

    // =========================
    // 照相机上下文 & 回调
    // =========================

    fun setupCameraViews(startRecording: Boolean) {
        // setFactory creates the switcher's two child views, so this method must run only once per
        // activity. A second call adds more children than a ViewSwitcher accepts and throws
        // IllegalStateException.
        timerText.setFactory(TimerTextFactory(this@CameraActivity))
        // 顶部按钮行为
        toggleCamera.setOnClickListener(CameraControlClickListener(this, 0))
        iconClose.setOnClickListener(CameraControlClickListener(this, 1))
        shutter.setOnClickListener(CameraControlClickListener(this, 2))

        val sharedPreferences = PreferencesProvider.get(this)

        // 读取倒计时模式
        val savedIndex = sharedPreferences.prefs.getInt("timer_mode", TimerMode.OFF.ordinal)

        // Dark system-bar icons are switched off. The insets listener returns insets unchanged, so
        // viewHolder's children receive them as delivered.
        WindowStyle.setLightSystemBars(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(viewHolder) { _, insets ->
            insets
        }

        // The caller picks the starting mode. Both selectors also set captureMode and play the
        // flash.
        if (startRecording) {
            selectVideoMode()
        } else {
            selectPhotoMode()
        }

        @Suppress("DEPRECATION")
        val outputUri: Uri? = intent.extras?.get(MediaStore.EXTRA_OUTPUT)?.let { it as? Uri }
        // True for video capture and also for the image-capture actions, because
        // isVideoCaptureIntent includes them.
        val isVideoCapture = this.isVideoCaptureIntent

        // One CaptureCallbacks instance is shared by the result holder and the controller, so both
        // report to the same callbacks.
        val captureCallbacks = CaptureCallbacks(this)
        cameraController =
            CameraController(
                activity = this,
                previewView = previewView,
                mediaSound = mediaSoundHelper,
                mediaResultHandler = MultiRoleHolder(
                    context = this,
                    activityCallbacks = captureCallbacks,
                    uri = outputUri,
                    isVideoCapture = isVideoCapture,
                ),
                activityCallbacks = captureCallbacks,
                lifecycleOwner = this@CameraActivity,
                isVideoCaptureIntent = isVideoCapture,
                startRecording = startRecording,
                videoResolutionType = videoResolutionType,
            )

        // The overlay gets a generated id and is appended as the last child of viewHolder, so it
        // draws above the preview.
        overlayView =
            CircleOverlayView(this).apply {
                id = View.generateViewId()
            }

        viewHolder.addView(overlayView)

        refreshLatestMedia(true)

        // For capture intents, the mode strip is removed from layout and the close button is
        // hidden but keeps its space.
        if (isVideoCapture) {
            horizontalScroll.isGone = true
            iconClose.isInvisible = true
        }

        // This starts the controller in state 0, which also clears isFlashOn.
        setCaptureState(0)
    }

    val isImageCaptureIntent: Boolean
        get() {
            // Covers both the normal and the secure image-capture actions. A null action gives
            // false.
            val action = intent?.action
            return action == MediaStore.ACTION_IMAGE_CAPTURE ||
                action == MediaStore.ACTION_IMAGE_CAPTURE_SECURE
        }

    /**
     * 是否“照片模式”控制按钮：决定快门行为/定时器
     */
    val isPhotoModeEnabled: Boolean
        get() {
            // Order of overrides: a captureMode of 1 or 0 replaces the controller's state, and
            // then a recording-only launch forces false whatever captureMode says. The default
            // true applies only when captureMode is neither value and the controller state is
            // null. For example, captureMode 1 with recordingEnabled true and photoEnabled false
            // gives false.
            var photoMode: Boolean? = cameraController?.photoModeState
            if (captureMode == 1) photoMode = true
            if (captureMode == 0) photoMode = false

            if (recordingEnabled && !photoEnabled) photoMode = false
            val finalMode = photoMode ?: true

            // The getter has a side effect: each read stores the result through
            // setCameraPhotoMode, so startCapture, onPause, onResume and returnResult all write
            // this preference.
            PreferencesProvider.get(this).setCameraPhotoMode(finalMode)
            return finalMode
        }

    val isVideoCaptureIntent: Boolean
        get() = intent?.action == MediaStore.ACTION_VIDEO_CAPTURE || this.isImageCaptureIntent

    fun releaseCallbacks() {
        // 释放权限回调
        super.onDestroy()
        permissionCallback = null
    }

    fun setupVideoShutter() {
        // Used by the video-only launch in onCreate. It sets the video shutter icon, refreshes the
        // image collection and switches to video mode.
        shutter.setImageResource(R.drawable.ic_shutter_video)
        refreshLatestMedia(true)
        selectVideoMode()
    }

    fun setupPhotoShutter() {
        shutter.setImageResource(R.drawable.ic_shutter_photo)
        refreshLatestMedia(false)
        selectPhotoMode()
    }

    fun returnResult(mediaUri: Uri) {
        // Read once and used by the front-camera checks below. The Samsung branch reads the
        // controller again for its angle.
        val isFront = cameraController?.isFrontCamera ?: false

        // 如果是标准图片捕获 Intent (MediaStore.ACTION_IMAGE_CAPTURE)
        if (isImageCaptureIntent) {
            // Image-capture callers get the media URI back as the result data with a read grant.
            // The activity finishes at once, without rotation or mirroring.
            setResult(
                RESULT_OK,
                Intent().apply {
                    data = mediaUri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                },
            )
            finish()
            return
        }

        // The video-capture action is handled the same way.
        if (intent?.action == MediaStore.ACTION_VIDEO_CAPTURE) {
            setResult(
                RESULT_OK,
                Intent().apply {
                    data = mediaUri
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                },
            )
            finish()
            return
        }

        // For all other launches, the URI is turned into a file path so that the JPEG can be
        // rewritten in place. Each provider branch falls back to StorageHelper.getPathFromUri on
        // the original URI.
        val resolvedFilePath =
            when {
                mediaUri.scheme == "file" -> mediaUri.path
                mediaUri.authority == "com.android.providers.downloads.documents" -> {
                    val docId = DocumentsContract.getDocumentId(mediaUri)
                    val digitPattern = Pattern.compile("[0-9]+")

                    if (digitPattern.matcher(docId).matches()) {
                        val reconstructedDownloadUri =
                            ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                docId.toLong(),
                            )
                        StorageHelper.getPathFromUri(
                            this@CameraActivity,
                            reconstructedDownloadUri,
                            null,
                            null,
                        )
                            ?: StorageHelper.getPathFromUri(this@CameraActivity, mediaUri, null, null)
                    } else {
                        StorageHelper.getPathFromUri(this@CameraActivity, mediaUri, null, null)
                    }
                }
                mediaUri.authority == "com.android.externalstorage.documents" -> {
                    val docId = DocumentsContract.getDocumentId(mediaUri)
                    val split = docId.split(":")
                    // An id like "primary:DCIM/IMG.jpg" becomes the external storage directory
                    // plus "/DCIM/IMG.jpg". Ids on other volumes use the generic lookup. The id
                    // must contain a colon for split[1] to exist.
                    if (split[0].equals("primary", ignoreCase = true)) {
                        "${
                            Environment.getExternalStorageDirectory().absolutePath
                        }/${split[1]}"
                    } else {
                        StorageHelper.getPathFromUri(this@CameraActivity, mediaUri, null, null)
                    }
                }
                mediaUri.authority == "com.android.providers.media.documents" -> {
                    val docId = DocumentsContract.getDocumentId(mediaUri)
                    // "video:17" queries the video collection with _id=17, an "audio" prefix
                    // queries the audio collection, and any other prefix queries the image
                    // collection.
                    val split =
                        docId.split(":")
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()

                    val mediaUriBase =
                        when (split[0]) {
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }

                    StorageHelper.getPathFromUri(
                        this@CameraActivity,
                        mediaUriBase,
                        "_id=?",
                        arrayOf(split[1]),
                    ) ?: StorageHelper.getPathFromUri(this@CameraActivity, mediaUri, null, null)
                }
                else -> StorageHelper.getPathFromUri(this@CameraActivity, mediaUri, null, null)
            }

        // If no path could be resolved, the URI string itself is used, and the file reads below
        // then find no file at that name.
        val data: String = resolvedFilePath ?: mediaUri.toString()

        // 照片模式下按设备/EXIF 方向旋转图片
        run {
            // Rotation runs only in photo mode and only when iconRotation is 0.
            if (isPhotoModeEnabled && iconRotation == 0) {
                // Brand is compared case-insensitively. For a front-camera photo on such a device,
                // the EXIF tag is ignored and a fixed 270° turn is applied.
                val isSamsungDevice =
                    try {
                        Build.BRAND.equals("SAMSUNG", ignoreCase = true)
                    } catch (_: Exception) {
                        false
                    }

                if (isFront && isSamsungDevice) {
                    val originalBitmap = BitmapFactory.decodeFile(data)
                    val isFrontCamera = cameraController?.isFrontCamera
                    val rotationAngle = if (isFrontCamera == true) 270f else 0f

                    if (originalBitmap != null) {
                        val matrix = Matrix()
                        matrix.postRotate(rotationAngle)
                        val rotatedBitmap =
                            Bitmap.createBitmap(
                                originalBitmap,
                                0,
                                0,
                                originalBitmap.width,
                                originalBitmap.height,
                                matrix,
                                true,
                            )

                        // The file is overwritten in place as a JPEG at quality 100.
                        // Bitmap.compress writes no EXIF, so the original orientation tag is gone
                        // afterwards.
                        FileOutputStream(File(data)).use { out ->
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        }

                        originalBitmap.recycle()
                        rotatedBitmap.recycle()
                    } else {
                        println("Unable to load image from path: $data")
                    }
                } else {
                    val exif: ExifInterface
                    try {
                        exif = ExifInterface(data)
                    } catch (error: IOException) {
                        error.printStackTrace()
                        return@run
                    }

                    // A missing tag counts as NORMAL. Transposed and transversed images are only
                    // rotated, by 90 and 270 degrees, and orientations that are only flips map to
                    // 0, which leaves the file untouched.
                    val exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    val rotationDegrees =
                        when (exifOrientation) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> 0
                        }

                    val bitmap = BitmapFactory.decodeFile(data)

                    if (rotationDegrees != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotationDegrees.toFloat())

                        val rotatedBitmap =
                            Bitmap.createBitmap(
                                bitmap!!,
                                0,
                                0,
                                bitmap.width,
                                bitmap.height,
                                matrix,
                                true,
                            )

                        // Write errors are printed and swallowed, and the rotated bitmap is
                        // recycled in finally either way.
                        try {
                            FileOutputStream(data).use { outputStream ->
                                rotatedBitmap.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    100,
                                    outputStream,
                                )
                            }
                        } catch (error: IOException) {
                            error.printStackTrace()
                        } finally {
                            if (!rotatedBitmap.isRecycled) {
                                rotatedBitmap.recycle()
                            }
                        }
                    }
                }
            }
        }

        // Mirroring runs after rotation, on the file as it now stands, when the front camera was
        // used and the caller asked for it. setScale(-1, 1) flips the image left to right.
        if (isFront && this.isMirrorFrontCamera) {
            val originalBitmap = BitmapFactory.decodeFile(data)
            if (originalBitmap != null) {
                val flippedBitmap =
                    originalBitmap.let { src ->
                        val matrix = Matrix()
                        matrix.setScale(-1f, 1f)
                        Bitmap.createBitmap(
                            src,
                            0,
                            0,
                            src.width,
                            src.height,
                            matrix,
                            true,
                        )
                    }
                val outputImage = File(data)
                try {
                    FileOutputStream(outputImage).use { out ->
                        flippedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                    }
                } catch (error: IOException) {
                    error.printStackTrace()
                }
            } else {
                println("无法加载图片，路径可能错误或文件不存在。")
            }
        }

        // Other callers receive the resolved path, or the URI string, under MEDIA_PATH.
        val intent = Intent().apply { putExtra("MEDIA_PATH", data) }

        setResult(RESULT_OK, intent)

        // The activity finishes only when manualCloseOnSuccess was set in the launch Intent.
        // Otherwise it stays open with the result already set.
        if (this.manualCloseOnSuccess) {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    fun applySystemBarColors() {
        // This is where onResume's required superclass call happens, so onResume must call this
        // method before its other work.
        super.onResume()

        // 窗口背景
        if (applyBackgroundColor) {
            val bg = if (StorageHelper.preferences(this).isDarkTheme()) {
                resources.getColor(R.color.background_color_dark, theme)
            } else {
                val holder = StorageHelper.preferences(this)
                holder.prefs.getInt("background_color", holder.context.getColor(R.color.default_background_color))
            }
            window.decorView.setBackgroundColor(bg)
        }

        // 状态栏 & 导航栏
        val statusColor = if (StorageHelper.preferences(this).isDarkTheme()) {
            resources.getColor(R.color.default_statusbar_color_dark)
        } else if (StorageHelper.preferences(this).isDarkTheme()) {
            resources.getColor(R.color.default_statusbar_color_dark, theme)
        } else {
            ColorHelper.getBarColor(this)
        }

        window.statusBarColor = statusColor

        // 状态栏图标反色处理（-13421773 即 0xFF333333，深色图标）
        val isStatusBarLight = ColorMath.getContrastColor(statusColor) == -13421773

        // The light status bar flag is OR-ed in when the contrast colour is the dark one and
        // masked out with inv() otherwise, so the other visibility bits are kept.
        if (isStatusBarLight) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }

        // 任务栏颜色
        setTaskDescription(ActivityManager.TaskDescription(null, null, statusColor))

        // The navigation bar gets the bar colour in every theme and the same contrast test.
        // onResume then sets it to black after this method returns, so that later value is the one
        // that stays.
        val navColor = ColorHelper.getBarColor(this)
        window.navigationBarColor = navColor

        val isNavBarLight = ColorMath.getContrastColor(navColor) == -13421773

        if (isNavBarLight) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
    }
}
