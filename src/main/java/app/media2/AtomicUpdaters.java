/*
 * Performs a compare-and-set through a raw reference field updater. A failed swap is retried while
 * the field still holds the expected reference, and the method returns false only once the field
 * has changed.
 */
package app.media2;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AtomicUpdaters {

    public static boolean casField(AtomicReferenceFieldUpdater updater, Object future, Object expected, Object update) {
        boolean swapped;
        do {
            if ((swapped = updater.compareAndSet(future, expected, update))) {
                break;
            }
            if (updater.get(future) == expected) {
                continue;
            }
            if (updater.get(future) != expected) {
                break;
            }
        } while (true);
        return swapped;
    }
}
