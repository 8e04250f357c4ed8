package app.agora;

import android.media.SoundPool;

import com.zallenor.im.push_services.NotificationService;



public final class LoadCompleteDispatcher implements SoundPool.OnLoadCompleteListener {

    public final int mode;
    public final Object target;

    public LoadCompleteDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The mode decides how target is cast: 0 is FeedbackController, 1 is NotificationService,
        // anything else is SoundPlayer. A mismatched target throws ClassCastException.
        switch (this.mode){
            case 0:
                Object feedback = this.target;
                ((FeedbackController) feedback).loaded = true;
                return;
            case 1:
                NotificationService notificationService = (NotificationService) this.target;
                notificationService.soundLoaded = true;
                notificationService.onSoundLoaded();
                return;
        }
    }
}
