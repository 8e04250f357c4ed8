package app.media2;

import lifecycle.LifecycleCallbacks;

/**
 * Start and stop do nothing, so subclasses only need to override the callbacks they use.
 */
public abstract class NoOpCallbacks
        implements LifecycleCallbacks {

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
