// Stand-in for the Flutter embedding (a host that cannot run here): the in-process messenger passes
// plain objects, so the codec only names the argument format.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
