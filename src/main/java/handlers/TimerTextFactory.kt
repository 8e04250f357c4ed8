/*
 * Supplies the self-timer switcher with large, centred text views in the capture-tick colour.
 */
package handlers

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import com.example.im_camera.R
import com.example.im_camera.camera.activities.CameraActivity

/**
 * Makes the text views of the self-timer's TextSwitcher.
 */
class TimerTextFactory(private val activity: CameraActivity) : ViewSwitcher.ViewFactory {
    /**
     * The switcher calls this once for each child it needs, and every child gets identical
     * styling.
     */
    override fun makeView(): View = TextView(activity).apply {
        gravity = Gravity.CENTER
        textSize = 96f
        setTextColor(activity.getColor(R.color.colorCaptureTicks))
    }
}
