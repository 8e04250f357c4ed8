// Stand-in for the Flutter engine (a host that cannot run here): no Dart runs; it holds the
// in-process messenger, the plugins and the platform-view registry of one host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    public static final class PlatformViewsController {
        private final PlatformViewRegistry registry = new PlatformViewRegistry();

        public PlatformViewRegistry getRegistry() {
            return registry;
        }
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final ActivityPluginBinding activityBinding;
    private final PluginRegistry plugins;
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    /**
     * Unlike Flutter's engine, which is built from a Context and attached to an activity later,
     * this one binds the given activity at once.
     */
    public FlutterEngine(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), dartExecutor), activityBinding);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public ActivityPluginBinding getActivityPluginBinding() {
        return activityBinding;
    }
}
