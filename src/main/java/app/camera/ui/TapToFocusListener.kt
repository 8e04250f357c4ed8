/*
 * Turns a confirmed single tap on the preview into a CameraX focus and metering request and draws
 * a focus indicator at the tap. The tap's view coordinates go through a
 * DisplayOrientedMeteringPointFactory sized to previewView, while the indicator is placed with raw
 * screen coordinates. Without a bound camera the tap is not consumed and nothing happens.
 */
package app.camera.ui

import android.hardware.display.DisplayManager
import android.view.Display
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.FocusMeteringAction

class TapToFocusListener(val owner: CameraController) : GestureDetector.SimpleOnGestureListener() {

    override fun onDown(event: MotionEvent): Boolean {
        return super.onDown(event)
    }

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        val cameraInfo = owner.camera?.cameraInfo ?: return false
        val displayManager: DisplayManager = owner.displayManager
        val previewView = owner.previewView
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val meteringPointFactory = DisplayOrientedMeteringPointFactory(
            display, cameraInfo, previewView.width.toFloat(), previewView.height.toFloat()
        )
        // Focus uses a smaller region (normalized size 1/6) than exposure (0.25), and both are
        // centred on the tap.
        val focusPoint = meteringPointFactory.createPoint(
            event.x, event.y, (1f / 6f)
        )
        val exposurePoint = meteringPointFactory.createPoint(event.x, event.y, 0.25f)
        // Auto-cancel is disabled, so the focus lock holds until another action replaces it.
        FocusMeteringAction.Builder(
            focusPoint, FocusMeteringAction.FLAG_AF
        ).addPoint(exposurePoint, FocusMeteringAction.FLAG_AE)
            .disableAutoCancel()
            .build()
            .also { owner.camera?.cameraControl?.startFocusAndMetering(it) }
        val cameraActivity = owner.activity
        val rawX = event.rawX
        val rawY = event.rawY
        val focusOverlayView = cameraActivity.overlayView
        focusOverlayView.centerX = rawX
        focusOverlayView.centerY = rawY
        focusOverlayView.isVisible = true
        focusOverlayView.invalidate()
        val handler = focusOverlayView.hideHandler
        // Pending hides from an earlier tap are cleared first, so rapid taps restart the delay
        // instead of hiding the new indicator early.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            focusOverlayView.clearFocusIndicator()
        }, focusOverlayView.delayMillis)
        return true
    }
}
