package app.agora;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

    public final int mode;
    public final AgoraVideoManager call;

    public SoundLoadListener(AgoraVideoManager call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // Each mode marks one sound as loaded. sampleId and status are ignored, so a failed load
        // sets the flag too.
        switch (this.mode){
            case 0: {
                AgoraVideoManager session = this.call;
                session.speakerEnabled = true;
                return;
            }
            case 1: {
                AgoraVideoManager session = this.call;
                session.ringingPlaying = true;
                return;
            }
            case 2: {
                AgoraVideoManager session = this.call;
                session.dialingPlaying = true;
                return;
            }
            case 3: {
                AgoraVideoManager session = this.call;
                session.connectedPlaying = true;
                return;
            }
            // Any mode other than 0 to 3 marks the ended sound.
            default: {
                AgoraVideoManager session = this.call;
                session.endedPlaying = true;
            }
        }
    }
}
