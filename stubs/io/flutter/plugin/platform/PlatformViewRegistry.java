// Stand-in for the Flutter embedding (a host that cannot run here): the registered view factories,
// from which the Dart side's view requests are served.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** What the Flutter UI does when it shows a platform view of this type. */
    public PlatformView createView(String viewTypeId, Context context, int viewId, Object args) {
        return factories.get(viewTypeId).create(context, viewId, args);
    }
}
