/*
 * Forwards each logged payload to every sink in a list that starts with one FirelogEventSender
 * built from the constructor's context and options.
 */
package app.media2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class CompositeSink implements EventSink {

    public final ArrayList<EventSink> sinks = new ArrayList<>();

    public CompositeSink(Context context, MlKitLoggingOptions mlKitLoggingOptions) {
        Objects.requireNonNull(mlKitLoggingOptions);
        this.sinks.add(new FirelogEventSender(context, mlKitLoggingOptions));
    }

    @Override // app.media2.EventSink
    public final void log(EventPayload payload) {
        Iterator<EventSink> it = this.sinks.iterator();
        while (it.hasNext()) {
            // An exception from one sink propagates and skips the sinks after it.
            it.next().log(payload);
        }
    }
}
