/*
 * SoundPool load-complete listener shared by three owners, chosen by mode. Mode 0 flags a
 * FeedbackController as loaded. Mode 1 flags a NotificationService and calls its onSoundLoaded.
 * Any other mode updates the SoundPlayer entry whose soundId matches the loaded sample. It moves
 * that entry through a small state machine under the entry's own lock and starts playback after
 * the lock is released.
 */
package app.agora;

import android.media.SoundPool;

import com.zallenor.im.push_services.NotificationService;

import java.util.ArrayList;
import java.util.Iterator;

import media.PacketCategory;
import media.SoundPlayer;

public final class LoadCompleteDispatcher implements SoundPool.OnLoadCompleteListener {

    public final int mode;
    /**
     * Cast in onLoadComplete to the type that mode implies; a mismatched pair fails there with
     * ClassCastException.
     */
    public final Object target;

    public LoadCompleteDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        switch (this.mode){
            case 0:
                ((FeedbackController) this.target).loaded = true;
                return;
            case 1:
                NotificationService notificationService = (NotificationService) this.target;
                notificationService.soundLoaded = true;
                notificationService.onSoundLoaded();
                return;
            default:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                ArrayList arrayList = soundPlayer.entries;
                PacketCategory toPlay = null;
                PacketCategory packet = null;
                Iterator iterator = arrayList.iterator();
                // Linear scan where the first entry with a matching soundId wins; an unknown
                // sample ends the method.
                while (iterator.hasNext()) {
                    PacketCategory next = (PacketCategory) iterator.next();
                    if (next.soundId == sampleId) {
                        packet = next;
                        break;
                    }
                }
                if (packet == null) {
                    return;
                }
                synchronized(packet) {
                    // A non-zero status means the load failed, so the entry goes back to state 0
                    // and its soundId is cleared to 0.
                    if (status != 0) {
                        packet.state = 0;
                        packet.soundId = 0;
                        return;
                    }
                    // State 1 becomes 3; state 2 also becomes 3 and is queued for playback; any
                    // other state is left as is.
                    switch (packet.state) {
                        case 1:
                            packet.state = 3;
                            break;
                        case 2:
                            // Playback was requested before loading finished
                            packet.state = 3;
                            toPlay = packet;
                            break;
                        default:
                            break;
                    }
                }
                // play runs after the synchronized block, so the entry's lock is not held during
                // playback.
                if (toPlay != null) {
                    soundPlayer.play(toPlay);
                }
        }
    }
}
