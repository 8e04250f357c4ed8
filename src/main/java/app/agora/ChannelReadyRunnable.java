package app.agora;

/**
 * Turns sounds back on for the call session and then stops whatever is playing. Every mode value
 * takes the same path.
 */
public final class ChannelReadyRunnable implements Runnable {

    public final int mode;
    public final AgoraVideoManager call;

    public ChannelReadyRunnable(AgoraVideoManager call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (this.mode){
            case 0:
                AgoraVideoManager session = this.call;
                session.soundsEnabled = true;
                session.stopAllSounds();
                return;
            case 1:
                AgoraVideoManager session2 = this.call;
                session2.soundsEnabled = true;
                session2.stopAllSounds();
                return;
            default:
                AgoraVideoManager session3 = this.call;
                session3.soundsEnabled = true;
                session3.stopAllSounds();
        }
    }
}
