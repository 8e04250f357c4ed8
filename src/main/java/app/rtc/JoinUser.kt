/*
 * Mutable record of one call user. Its @JvmField fields are read and written directly from Java.
 * The constructor sets identity and display values; the rest start as false, 0 or null and are
 * filled in by the event handler and view code as events arrive.
 */
package app.rtc

import android.view.TextureView
import androidx.constraintlayout.widget.ConstraintLayout

/** One user of a call as its video tile shows it: the surface, the avatar and the states behind them. */
class JoinUser(
    @JvmField var uid: Int,
    @JvmField var width: Int,
    @JvmField var height: Int,
    @JvmField var isVideoMuted: Boolean,
    @JvmField var osVersion: Int,
    @JvmField var chatId: Int,
    @JvmField var nativeViewLabel: String,
    @JvmField var avatarUrl: String,
    @JvmField var nickname: String
) {
    /**
     * Null until the tile's surface exists; ShowAvatarTask skips users without one.
     */
    @JvmField var textureView: TextureView? = null
    @JvmField var avatarCL: ConstraintLayout? = null
    @JvmField var isAudioMuted = false
    @JvmField var isReceiveFirstVideoFrame = false
    /**
     * Set from the peer's DEVICE_INFO packet. Until that arrives it stays false, which
     * EngineEventHandler treats as no support when the peer's video freezes in the background.
     */
    @JvmField var isSupportMultipleCameraTask = false
    @JvmField var networkQuality = 0
    @JvmField var agoraVideoRemoteState = 0
    @JvmField var agoraVideoRemoteReason = 0
    @JvmField var isSetupAgoraVideo = false
    @JvmField var devicesSystem = 0
    /**
     * Set through setViewStateField on join success and on user joined.
     */
    @JvmField var isJoin = false
    @JvmField var isRemoteCameraIsFroze = false
    @JvmField var isLocal = false
    @JvmField var isNeedReloadDarwView = false
    @JvmField var isLoading = false
    @JvmField var isBackground = false
}
