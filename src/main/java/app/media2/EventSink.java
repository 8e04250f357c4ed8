/*
 * Callback that receives one EventPayload per logged event; CompositeSink implements it.
 */
package app.media2;

public interface EventSink {
    void log(EventPayload payload);
}
