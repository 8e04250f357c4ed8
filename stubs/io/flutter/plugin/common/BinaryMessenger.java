// Stand-in for the Flutter embedding (a host that cannot run here): the messenger between Dart and
// the platform, working in-process on plain objects instead of encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or with null removes) the platform handler of a method channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sets (or with null removes) the platform handler of an event channel. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from the platform towards Dart. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result result);
}
