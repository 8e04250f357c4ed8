/*
 * Joins an Agora channel in two stages. Mode 0 schedules a copy of this runnable in mode 1 on the
 * main looper 200 ms later. Any other mode calls joinChannel with the stored uid, app id, channel
 * name and token.
 */
package app.agora;

import android.os.Handler;
import android.os.Looper;

public final class DelayedRetryRunnable implements Runnable {

    public final int mode;
    public final AgoraVideoManager call;
    public final String appId;
    public final String channelName;
    public final String token;
    public final int uid;

    public DelayedRetryRunnable(AgoraVideoManager call, String appId, String channelName, String token, int uid, int mode) {
        this.mode = mode;
        this.call = call;
        this.appId = appId;
        this.channelName = channelName;
        this.token = token;
        this.uid = uid;
    }

    @Override
    public final void run() {
        switch (this.mode){
            case 0:
                // The copy carries every stored argument, so only the mode changes between the two
                // stages.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedRetryRunnable(call, appId, channelName, token, uid, 1), 200);
                return;
            default:
                this.call.joinChannel(this.uid, appId, channelName, token);
        }
    }
}
