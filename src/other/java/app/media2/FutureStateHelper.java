package app.media2;

import future.ListenerNode;
import future.Future2;
import future.Waiter;

/**
 * Abstracts reads and compare-and-set on a Future2's listener list, waiter list and value behind
 * one interface.
 */
public abstract class FutureStateHelper {

    public abstract ListenerNode getListeners(Future2 future);

    public abstract boolean casListeners(Future2 future, ListenerNode expected, ListenerNode update);

    public abstract Waiter getWaiters(Future2 future);

    public abstract boolean casValue(Future2 future, Object expected, Object update);

    public abstract boolean casWaiters(Future2 future, Waiter expected, Waiter update);

    public abstract void putThread(Waiter waiter, Thread thread);

    public abstract void putNext(Waiter waiter, Waiter next);
}
