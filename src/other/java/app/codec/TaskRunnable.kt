package app.codec

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.AudioStreamImpl
import app.agora.AgoraVideoManager
import app.bridge.CallbackHolder
import app.common.PlayerLog
import app.player.FlagChangedEvent
import app.player.PlayerListener
import com.google.firebase.firestore.local.n_2

// kind selects which of the captured actions runs with the given flag
class TaskRunnable(val target: Any, val enabled: Boolean, val kind: Int) : Runnable {
    /**
     * kind 0 to 3 each pick one action and any other value runs the video-manager branch; target
     * is cast to that branch's type, so a mismatched target throws ClassCastException.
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
            val tag = PlayerLog.TAG
            val player = listener.player
            val flag = enabled
            // only notify listeners when the flag actually changes
            if (player.enabledState != flag) {
                player.enabledState = flag
                // The new state is stored before the event is sent, so a listener reading
                // enabledState sees the flag it is told about.
                player.listeners.sendEvent(23, FlagChangedEvent(2, flag))
            }
        } else {
            val manager = target as AgoraVideoManager
            val joinedUsers = manager.viewStates
            val joinedUsersState = manager.userStates
            // Users with no state entry or no session are skipped; textureView!! throws only for a
            // user that has a session.
            for ((_, user) in joinedUsers) {
                if (user.uid != manager.localUid) {
                    val getUser = joinedUsersState[user.nativeViewLabel]
                    if (getUser != null && getUser.session != null) {
                        getUser.session!!.updateSurface(user.textureView!!, user.avatarCL, enabled)
                    }
                }
            }
            // The local user is looked up separately, so its surface is updated after every remote
            // one.
            val getUser = joinedUsers[manager.localUid]
            if (getUser != null) {
                val user = joinedUsersState[getUser.nativeViewLabel]
                if (user != null && user.session != null) {
                    user.session!!.updateSurface(getUser.textureView!!, getUser.avatarCL, enabled)
                }
            }
        }
    }
}
