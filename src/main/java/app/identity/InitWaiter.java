package app.identity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Lets tasks wait until initialization has finished
 */
public final class InitWaiter {
    public volatile InitStatus state = null;
    public final CountDownLatch ready = new CountDownLatch(1);
    public final LinkedBlockingQueue signals = new LinkedBlockingQueue(1);
    public final Object lock = new Object();

    // Signals initialization while it has not started or is still pending
    public final void notifyWaiter() {
        if (this.state == null || this.state == InitStatus.WAITING || this.state == InitStatus.RUNNING) {
            this.signals.offer(this.lock);
        }
    }
}
