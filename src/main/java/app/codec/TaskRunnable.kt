package app.codec

import app.agora.AgoraVideoManager

// kind selects which of the captured actions runs with the given flag
class TaskRunnable(val target: Any, val enabled: Boolean, val kind: Int) : Runnable {
    /**
     * Kind 4, the video-manager branch (the other kinds stay out of the build); target is cast to
     * that branch's type, so a mismatched target throws ClassCastException.
     */
    override fun run() {
        val manager = target as AgoraVideoManager
        val joinedUsers = manager.viewStates
        val joinedUsersState = manager.userStates
        // Users with no state entry or no platform view are skipped; textureView!! throws only for a
        // user that has a platform view.
        for ((_, user) in joinedUsers) {
            if (user.uid != manager.localUid) {
                val holder = joinedUsersState[user.nativeViewLabel]
                if (holder != null && holder.platformView != null) {
                    holder.platformView!!.updateSurface(user.textureView!!, user.avatarCL, enabled)
                }
            }
        }
        // The local user is looked up separately, so its surface is updated after every remote
        // one.
        val localUser = joinedUsers[manager.localUid]
        if (localUser != null) {
            val holder = joinedUsersState[localUser.nativeViewLabel]
            if (holder != null && holder.platformView != null) {
                holder.platformView!!.updateSurface(localUser.textureView!!, localUser.avatarCL, enabled)
            }
        }
    }
}
