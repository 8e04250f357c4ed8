/*
 * Receives Agora RTC engine callbacks for an AgoraVideoManager and forwards some of them to the UI
 * as named events with hash-map payloads through invokeOnUi. The manager's sameChannel flag and
 * connectedUid hide the offline event for the connected user until that user's first remote video
 * frame clears the flag. When a remote user joins, a TextureView stored for that uid in viewStates
 * is bound to the stream on the current connection.
 */
package app.agora;

import kotlin.collections.MapsKt;
import app.rtc.JoinUser;
import kotlin.Pair;

import android.view.TextureView;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

public final class RtcEventHandler extends IRtcEngineEventHandler {

    public final AgoraVideoManager call;

    public RtcEventHandler(AgoraVideoManager call) {
        this.call = call;
    }

    @Override
    public final void onError(int err) {
    }

    @Override
    public final void onTokenPrivilegeWillExpire(String token) {
    }

    @Override
    public final void onUserOffline(int uid, int reason) {
        AgoraVideoManager session = this.call;
        // With sameChannel true and connectedUid 42, an offline callback for uid 42 is dropped,
        // while uid 43 is still reported with its reason.
        if (session.sameChannel && uid == session.connectedUid) {
            return;
        }
        Pair uidPair = new Pair("uid", Integer.valueOf(uid));
        Pair reasonPair = new Pair("reason", Integer.valueOf(reason));
        session.invokeOnUi("onQxRemoteUserOffline", MapsKt.hashMapOf(uidPair, reasonPair));
    }

    @Override
    public final void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    @Override
    public final void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
        AgoraVideoManager session = this.call;
        // Clearing the flag on the connected uid's first frame lets later offline callbacks for
        // that uid reach the UI.
        if (session.sameChannel && uid == session.connectedUid) {
            session.sameChannel = false;
        }
        Pair uidPair = new Pair("uid", Integer.valueOf(uid));
        Pair widthPair = new Pair("width", Integer.valueOf(width));
        Pair heightPair = new Pair("height", Integer.valueOf(height));
        Pair elapsedPair = new Pair("elapsed", Integer.valueOf(elapsed));
        session.invokeOnUi("onQxFirstRemoteVideoFrame", MapsKt.hashMapOf(uidPair, widthPair, heightPair, elapsedPair));
    }

    @Override
    public final void onUserJoined(int uid, int elapsed) {
        AgoraVideoManager session = this.call;
        RtcConnection rtcConnection = session.connection;
        // Without a connection there is nothing to bind the remote view to.
        if (rtcConnection == null) {
            return;
        }
        JoinUser joinUser = session.viewStates.get(Integer.valueOf(uid));
        TextureView textureView = joinUser != null ? joinUser.textureView : null;
        if (textureView != null) {
            VideoCanvas videoCanvas = new VideoCanvas(textureView, Constants.RENDER_MODE_HIDDEN, uid);
            RtcEngine rtcEngine = session.rtcEngine;
            RtcEngineEx rtcEngineEx = null;
            // setupRemoteVideoEx exists only on RtcEngineEx, so a plain RtcEngine leaves the view
            // unbound.
            if (rtcEngine instanceof RtcEngineEx) {
                rtcEngineEx = (RtcEngineEx) rtcEngine;
            }
            if (rtcEngineEx == null) {
                return;
            }
            rtcEngineEx.setupRemoteVideoEx(videoCanvas, rtcConnection);
        }
    }
}
