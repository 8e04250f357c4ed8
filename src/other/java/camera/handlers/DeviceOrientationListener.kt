/*
 * Rounds each known orientation reading to the nearest multiple of 90° and notifies every listener
 * in the RotationDispatcher. Listeners are notified on every reading, even when the rounded value
 * has not changed.
 */
package camera.handlers

import orientation.RotationDispatcher
import android.content.Context
import android.view.OrientationEventListener

class DeviceOrientationListener : OrientationEventListener {

    private val mode: Int
    private val target: Any

    constructor(dispatcher: RotationDispatcher, context: Context) : super(context) {
        mode = 1
        target = dispatcher
    }

    override fun onOrientationChanged(orientation: Int) {
        when (mode) {
            1 -> {
                val dispatcher = target as RotationDispatcher
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // Integer division does the rounding. For example, 44 gives 89 / 90 * 90 = 0,
                    // 46 gives 90, and 330 gives 375 / 90 * 90 = 360, which the next line wraps to
                    // 0.
                    dispatcher.rotation = (orientation + 45) / 90 * 90
                    if (dispatcher.rotation == 360) dispatcher.rotation = 0
                    for (listener in dispatcher.listeners) {
                        listener.onRotationChanged(dispatcher.rotation)
                    }
                }
            }
        }
    }
}
