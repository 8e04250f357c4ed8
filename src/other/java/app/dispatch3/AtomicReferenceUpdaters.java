/*
 * Carries out ReferenceUpdater's atomic reference operations through five
 * AtomicReferenceFieldUpdater objects supplied at construction. casDescriptor, casState and
 * casQueue swap one field of a Holder by compare-and-set, comparing references by identity.
 * putNext and putThread store a Node's link and thread with lazySet. Each updater must target the
 * field its name gives, because every method passes the target object straight to the matching
 * updater.
 */
package app.dispatch3;

import app.config.ReferenceUpdater;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicReferenceUpdaters extends ReferenceUpdater {
    /**
     * These are raw-typed, so an updater built for the wrong class or field is not caught at
     * compile time; the updater rejects a target of the wrong class only when it is called.
     */
    public final AtomicReferenceFieldUpdater queueUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater descriptorUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;

    /**
     * The argument order differs from the field order. Callers must pass thread, next, queue,
     * descriptor, then state.
     */
    public AtomicReferenceUpdaters(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater queueUpdater, AtomicReferenceFieldUpdater descriptorUpdater, AtomicReferenceFieldUpdater stateUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.queueUpdater = queueUpdater;
        this.descriptorUpdater = descriptorUpdater;
        this.stateUpdater = stateUpdater;
    }

    // Each compare-and-set retries only while the field still holds the expected value
    @Override
    public boolean casDescriptor(Holder holder, Descriptor expected, Descriptor update) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.descriptorUpdater;
            // Returns true as soon as one swap succeeds. When a swap fails and the field now holds
            // a different reference, false tells the caller that another write got there first.
            if (atomicReferenceFieldUpdater.compareAndSet(holder, expected, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(holder) == expected);
        return false;
    }

    @Override
    public boolean casState(Holder holder, Object expected, Object update) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.stateUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(holder, expected, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(holder) == expected);
        return false;
    }

    @Override
    public boolean casQueue(Holder holder, Node expected, Node update) {
        AtomicReferenceFieldUpdater atomicReferenceFieldUpdater;
        do {
            atomicReferenceFieldUpdater = this.queueUpdater;
            if (atomicReferenceFieldUpdater.compareAndSet(holder, expected, update)) {
                return true;
            }
        } while (atomicReferenceFieldUpdater.get(holder) == expected);
        return false;
    }

    @Override
    public void putNext(Node node, Node next) {
        // lazySet stores with release ordering but no full fence, so other threads may briefly
        // still read the old link.
        this.nextUpdater.lazySet(node, next);
    }

    @Override
    public void putThread(Node node, Thread thread) {
        // Uses the same lazySet ordering as putNext, so another thread may see the previous thread
        // reference for a short time.
        this.threadUpdater.lazySet(node, thread);
    }
}
