/*
 * Runs one flag-setting action chosen by kind. Kind 0 writes the flag into a field of the host's
 * store, kinds 1 and 2 pass it to static helpers on Camera2CameraControl and AudioStreamImpl, and
 * kind 3 updates a player's enabled state.
 */
package app.codec

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.AudioStreamImpl
import app.bridge.CallbackHolder
import app.player.FlagChangedEvent
import app.player.PlayerListener
import com.google.firebase.firestore.local.n_2

// kind selects which of the captured actions runs with the given flag
class TaskRunnable(val target: Any, val enabled: Boolean, val kind: Int) : Runnable {
    /**
     * Each branch casts target to its own type, so a mismatched target throws ClassCastException;
     * any other kind does nothing.
     */
    override fun run() {
        if (kind == 0) {
            ((target as LocalStoreHost).store as n_2).g.b = enabled
        } else if (kind == 1) {
            Camera2CameraControl.e(target as Camera2CameraControl, enabled)
        } else if (kind == 2) {
            AudioStreamImpl.a(target as AudioStream.AudioStreamCallback, enabled)
        } else if (kind == 3) {
            val listener = (target as CallbackHolder).payload as PlayerListener
            val player = listener.player
            // only notify listeners when the flag actually changes
            if (player.enabledState != enabled) {
                player.enabledState = enabled
                player.listeners.sendEvent(23, FlagChangedEvent(2, enabled))
            }
        }
    }
}
