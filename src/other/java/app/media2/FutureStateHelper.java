package app.media2;

import future.ListenerNode;
import future.AbstractFuture;
import future.Waiter;

/**
 * Abstracts reads and compare-and-set on an AbstractFuture's listener list, waiter list and value
 * behind one interface.
 */
public abstract class FutureStateHelper {

    public abstract ListenerNode getListeners(AbstractFuture future);

    public abstract boolean casListeners(AbstractFuture future, ListenerNode expected, ListenerNode update);

    public abstract Waiter getWaiters(AbstractFuture future);

    public abstract boolean casValue(AbstractFuture future, Object expected, Object update);

    public abstract boolean casWaiters(AbstractFuture future, Waiter expected, Waiter update);

    public abstract void putThread(Waiter waiter, Thread thread);

    public abstract void putNext(Waiter waiter, Waiter next);
}
