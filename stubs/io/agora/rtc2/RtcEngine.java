// Stand-in for Agora's RTC SDK (a host that cannot run here): the engine as the app calls it. It
// works in-process: see InProcessEngine.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

public abstract class RtcEngine {
    /** A new engine; each stands for one device's SDK, so two in one process can call each other. */
    public static RtcEngine create(RtcEngineConfig config) {
        return new InProcessEngine(config);
    }

    /** Releases the engines that are in no channel any more. */
    public static void destroy() {
        InProcessEngine.releaseIdle();
    }

    public abstract int setChannelProfile(int profile);

    public abstract int enableVideo();

    public abstract int leaveChannel();

    public abstract int setupLocalVideo(VideoCanvas canvas);

    public abstract int setupRemoteVideo(VideoCanvas canvas);

    public abstract int enableLocalAudio(boolean enabled);

    public abstract int enableLocalVideo(boolean enabled);

    public abstract int muteLocalVideoStream(boolean muted);

    public abstract int muteRemoteVideoStream(int uid, boolean muted);

    public abstract int createDataStream(DataStreamConfig config);

    public abstract int sendStreamMessage(int streamId, byte[] message);
}
