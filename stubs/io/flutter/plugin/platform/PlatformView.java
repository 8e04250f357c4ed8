// Stand-in for the Flutter embedding (a host that cannot run here): a native view shown in the Flutter UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
