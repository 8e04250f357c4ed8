/*
 * Wraps the video manager so that invoking it returns the manager's current viewStates.
 */
package app.rtc.view

import app.agora.AgoraVideoManager

class JoinUsersReference(private val agoraVideoManager: AgoraVideoManager) : () -> Any {
    override fun invoke(): Any {
        return getJoinUsers()
    }
    fun getJoinUsers(): Any {
        return agoraVideoManager.viewStates
    }
}
