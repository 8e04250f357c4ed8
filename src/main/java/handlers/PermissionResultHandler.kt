package handlers

import android.provider.MediaStore
import android.widget.Toast
import com.example.im_camera.R
import com.example.im_camera.camera.activities.CameraActivity

/**
 * Answers the start-up permission requests: mode 0 the camera, mode 1 the microphone that
 * recording asks for next. Only then are the camera views set up; a denied camera closes the screen.
 */
class PermissionResultHandler(
    private val activity: CameraActivity,
    private val mode: Int,
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        val startRecording = activity.intent.action == MediaStore.ACTION_VIDEO_CAPTURE ||
            (activity.recordingEnabled && !activity.photoEnabled)
        when {
            mode == 1 -> activity.setupCameraViews(startRecording)
            !granted -> {
                Toast.makeText(activity, R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
                activity.finish()
            }
            startRecording || activity.recordingEnabled -> activity.requestPermission(4, PermissionResultHandler(activity, 1))
            else -> activity.setupCameraViews(false)
        }
    }
}
