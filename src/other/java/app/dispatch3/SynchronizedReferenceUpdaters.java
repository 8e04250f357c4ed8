/*
 * Performs the same ReferenceUpdater operations with plain field access. Each compare-and-set is
 * made atomic by locking the Holder around an identity check and an assignment. putNext and
 * putThread write Node fields directly and take no lock.
 */
package app.dispatch3;

import app.config.ReferenceUpdater;

public final class SynchronizedReferenceUpdaters extends ReferenceUpdater {
    @Override
    public boolean casDescriptor(Holder holder, Descriptor expected, Descriptor update) {
        // The lock only excludes other code that synchronizes on the same holder. A failed check
        // returns false at once, with no retry.
        synchronized (holder) {
            if (holder.descriptor != expected) {
                return false;
            }
            holder.descriptor = update;
            return true;
        }
    }

    @Override
    public boolean casState(Holder holder, Object expected, Object update) {
        synchronized (holder) {
            if (holder.state != expected) {
                return false;
            }
            holder.state = update;
            return true;
        }
    }

    @Override
    public boolean casQueue(Holder holder, Node expected, Node update) {
        synchronized (holder) {
            if (holder.queue != expected) {
                return false;
            }
            holder.queue = update;
            return true;
        }
    }

    @Override
    public void putNext(Node node, Node next) {
        node.next = next;
    }

    @Override
    public void putThread(Node node, Thread thread) {
        node.thread = thread;
    }
}
