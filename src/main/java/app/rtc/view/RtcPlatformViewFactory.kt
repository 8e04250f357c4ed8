/*
 * Builds an RtcPlatformView for the user named by the uid in the creation arguments. The user's
 * TextureView and avatar view are made on first use, and remote view setup is run. The new view is
 * stored under its label in userStates, and its dispose is routed to updateNVSurfaceViewByLabel.
 */
package app.rtc.view

import android.content.Context
import android.view.TextureView
import app.agora.AgoraVideoManager
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class RtcPlatformViewFactory(val rtcHelper: AgoraVideoManager) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val arguments = args as Map<String, Any?>?
        val label = (arguments?.get("nativeViewLabel") as? String) ?: ""
        // A missing or non-Int uid falls back to 0. viewStates must already hold an entry for that
        // uid, or the !! below throws.
        val uid = (arguments?.get("uid") as? Int) ?: 0
        
        val userStates = rtcHelper.userStates
        val joinUsers = rtcHelper.viewStates

        val userState = joinUsers[uid]!!
        // While isSetupAgoraVideo is false, missing views are created and setupRemoteView runs
        // with the user's isLocal flag; otherwise the stored views are reused as they are.
        if (!userState.isSetupAgoraVideo) {
             // Ensure textureView exists
             if (joinUsers[uid]!!.textureView == null) {
                 joinUsers[uid]!!.textureView = TextureView(rtcHelper.mainActivity)
             }
             // Ensure avatarCL exists
             if (joinUsers[uid]!!.avatarCL == null) {
                  joinUsers[uid]!!.avatarCL = rtcHelper.createAvatarView(joinUsers[uid]!!, context)
             }
             rtcHelper.setupRemoteView(uid, joinUsers[uid]!!.isLocal)
        }

        val textureView = joinUsers[uid]!!.textureView!!
        val constraintLayout = joinUsers[uid]!!.avatarCL!!

        val updateCallback: (String, Int) -> Unit = { viewLabel, viewHashCode -> rtcHelper.updateNVSurfaceViewByLabel(viewLabel, viewHashCode) }

        val joinUsersReference = JoinUsersReference(rtcHelper)

        val platformView = RtcPlatformView(
            textureView,
            constraintLayout,
            context,
            rtcHelper.cacheConfig,
            updateCallback,
            joinUsersReference,
            arguments
        )
        
        // userStates must already hold this label, or this line throws.
        userStates[label]!!.platformView = platformView
        
        return platformView
    }
}
