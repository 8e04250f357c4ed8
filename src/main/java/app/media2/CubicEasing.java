/*
 * Computes a cubic ease-in-out value that rises from 0 at time 0 to change at time duration.
 */
package app.media2;

public abstract class CubicEasing {

    public static float easeInOutCubic(float time, float change, float duration) {
        // Time is rescaled so the midpoint becomes 1; time equal to duration gives 2, so the else
        // branch returns change.
        if ((time /= duration / 2.0f) < 1.0f) {
            change /= 2.0f;
            return (change * time * time * time + 0.0f);
        } else {
            change /= 2.0f;
            float shifted = time - 2.0f;
            return (change * (shifted * shifted * shifted + 2.0f) + 0.0f);
        }
    }
}
