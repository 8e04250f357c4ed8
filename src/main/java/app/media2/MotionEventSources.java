/*
 * Checks that an event's source bits contain every bit of the given source mask, not just one of
 * them.
 */
package app.media2;

import android.view.MotionEvent;

public abstract class MotionEventSources {

    public static boolean isFromSource(MotionEvent motionEvent, int source) {
        return (motionEvent.getSource() & source) == source;
    }
}
