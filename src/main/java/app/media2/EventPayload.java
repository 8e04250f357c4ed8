/*
 * Marker type with no members, passed as the argument to EventSink.log.
 */
package app.media2;

public interface EventPayload {
}
