/*
 * SoundPool load-complete listener that sets one AgoraVideoManager flag chosen by mode: 0
 * speakerEnabled, 1 ringingPlaying, 2 dialingPlaying, 3 connectedPlaying, any other value
 * endedPlaying. It ignores sampleId and status, so a failed load sets the flag as well.
 */
package app.agora;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    public final int mode;
    public final AgoraVideoManager session;

    public SoundLoadListener(AgoraVideoManager session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        switch (this.mode){
            case 0: {
                session.speakerEnabled = true;
                return;
            }
            case 1: {
                session.ringingPlaying = true;
                return;
            }
            case 2: {
                session.dialingPlaying = true;
                return;
            }
            case 3: {
                session.connectedPlaying = true;
                return;
            }
            default: {
                session.endedPlaying = true;
            }
        }
    }
}
