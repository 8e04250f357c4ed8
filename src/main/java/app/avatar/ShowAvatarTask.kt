package app.avatar

import android.view.View
import com.zallenor.im.MainActivity

/**
 * Mode 1: over each tile, the avatar shows while its user's camera is off (built again, so it
 * carries the user's current nickname and picture) and hides while it is on.
 */
class ShowAvatarTask(val main: MainActivity, val mode: Int) : Runnable {
    override fun run() {
        val manager = main.agoraVideoManager ?: return
        for (user in manager.viewStates.values) {
            val texture = user.textureView ?: continue
            if (user.isVideoMuted) {
                user.avatarCL = manager.createAvatarView(user, main)
                manager.userStates[user.nativeViewLabel]?.platformView?.updateSurface(texture, user.avatarCL, true)
            }
            user.avatarCL?.visibility = if (user.isVideoMuted) View.VISIBLE else View.GONE
        }
    }
}
