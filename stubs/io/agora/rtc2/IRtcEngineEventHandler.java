// Stand-in for Agora's RTC SDK (a host that cannot run here): the events an engine reports; each
// does nothing unless overridden.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    /**
     * Only uid and receivedBitrate here; the SDK's RemoteVideoStats also carries width, height,
     * frame rates and packet loss.
     */
    public static class RemoteVideoStats {
        public int uid;
        public int receivedBitrate;
    }

    public void onError(int err) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onFirstLocalVideoFrame(Constants.VideoSourceType source, int width, int height, int elapsed) {}
    public void onFirstLocalVideoFramePublished(Constants.VideoSourceType source, int elapsed) {}
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {}
    public void onFirstRemoteAudioFrame(int uid, int elapsed) {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onStreamMessage(int uid, int streamId, byte[] data) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
}
