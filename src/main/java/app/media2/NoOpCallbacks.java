/*
 * Supplies empty start and stop hooks that subclasses may override.
 */
package app.media2;

public abstract class NoOpCallbacks {

    public void onStart() {
    }

    public void onStop() {
    }
}
