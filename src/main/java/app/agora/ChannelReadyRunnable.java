/*
 * Runnable that, whatever its mode, marks the AgoraVideoManager's sounds as enabled and then stops
 * all its sounds.
 */
package app.agora;

public final class ChannelReadyRunnable implements Runnable {

    public final int mode;
    public final AgoraVideoManager session;

    public ChannelReadyRunnable(AgoraVideoManager session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        // Every branch sets soundsEnabled before stopAllSounds, so that order holds for any mode
        // value.
        switch (this.mode){
            case 0:
                session.soundsEnabled = true;
                session.stopAllSounds();
                return;
            case 1:
                session.soundsEnabled = true;
                session.stopAllSounds();
                return;
            default:
                session.soundsEnabled = true;
                session.stopAllSounds();
        }
    }
}
