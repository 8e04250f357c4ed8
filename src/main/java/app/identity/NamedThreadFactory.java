/*
 * Names threads from one shared counter. Both executors use the same factory, so their threads are
 * numbered ot#1, ot#2 and onward in a single sequence.
 */
package app.identity;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadNumber = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ot#" + threadNumber.getAndIncrement());
    }
}
