/*
 * Launches CameraActivity under Robolectric with an intent built from system properties, then lets
 * the main looper run for a while and prints what the screen ended up with. Permissions and the
 * fake camera are set up before the activity is built, because the activity reads both while it
 * starts. The printout covers the permissions requested, the controller and lens state, the modes
 * and the last toast.
 */
package com.example.im_camera

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.example.im_camera.camera.activities.CameraActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Opens the camera screen under Robolectric as a caller's intent would: `-Daction=` (e.g.
 * android.media.action.IMAGE_CAPTURE) and `-Dextras="enablePhoto=true maxRecordingSeconds=10 …"`
 * (true/false become booleans, numbers ints). The camera permission is granted unless `-Ddeny=true`;
 * the device is [FakeCamera]'s back and front camera.
 */
@RunWith(RobolectricTestRunner::class)
class StartCamera {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A blank or absent action becomes null, so the intent has no action rather than an empty
        // one.
        val intent = Intent(app, CameraActivity::class.java).setAction(System.getProperty("action")?.ifBlank { null })
        // Tokens without '=' are dropped, and the split limit of 2 keeps any later '=' in the
        // value, e.g. 'a=b=c' gives key a and value 'b=c'.
        System.getProperty("extras").orEmpty().split(Regex("\\s+")).filter { "=" in it }.forEach {
            val (key, value) = it.split("=", limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        if (System.getProperty("deny") != "true") shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        FakeCamera.install(app)
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        // About two seconds of real time (40 × 50 ms), idling the main looper after each pause so
        // that work posted from other threads gets run.
        repeat(40) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        val controller = activity.cameraController
        println("asked for: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.toList()}")
        println("camera controller: ${controller != null}, provider: ${controller?.cameraProvider}, front lens: ${controller?.isFrontCamera}")
        println("photo mode: ${activity.isPhotoModeEnabled}, capture intent: ${activity.isVideoCaptureIntent}, finishing: ${activity.isFinishing}")
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
