package app.agora;

import android.os.Handler;
import android.os.Looper;

public final class DelayedRetryRunnable implements Runnable {

    public final int mode;
    public final AgoraVideoManager call;
    public final String channel;
    public final String token;
    public final String extra;
    public final int code;

    public DelayedRetryRunnable(AgoraVideoManager call, String channel, String token, String extra, int code, int mode) {
        this.mode = mode;
        this.call = call;
        this.channel = channel;
        this.token = token;
        this.extra = extra;
        this.code = code;
    }

    @Override
    public final void run() {
        switch (this.mode){
            case 0:
                // Mode 0 does not join. It posts a mode 1 copy of itself to the main looper 200 ms
                // later, and that copy joins.
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedRetryRunnable(call, channel, token, extra, code, 1), 200);
                return;
            default:
                AgoraVideoManager session = this.call;
                // Any mode other than 0 joins at once, on whatever thread runs it.
                session.joinChannel(this.code, channel, token, extra);
        }
    }
}
