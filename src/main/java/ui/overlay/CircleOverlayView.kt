/*
 * Draws a stroked circle of radius 50 at centerX, centerY whenever isVisible is true, using the
 * app color at stroke width 2. clearFocusIndicator hides the circle and forces a redraw. This view
 * positions no children.
 */
package ui.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import com.example.im_camera.R
import com.example.im_camera.camera.activities.CameraActivity

class CircleOverlayView(activity: CameraActivity) : ViewGroup(activity) {

    var isVisible: Boolean = false
    var centerX: Float = 0f
    var centerY: Float = 0f
    val radius: Float = 50f
    val delayMillis = 500L

    init {
        // A ViewGroup skips onDraw by default, so without this the circle would never appear.
        setWillNotDraw(false)
    }

    val hideHandler = Handler(Looper.getMainLooper())

    val paint = Paint().apply {
        style = Paint.Style.STROKE
        color = activity.getColor(R.color.app_color)
        strokeWidth = 2f
    }

    fun clearFocusIndicator() {
        isVisible = false
        invalidate()
    }

    fun setStrokeColor(color: Int) {
        // This does not invalidate, so the new color shows only on the next redraw.
        paint.color = color
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isVisible) {
            canvas.drawCircle(centerX, centerY, radius, paint)
        }
    }
}
