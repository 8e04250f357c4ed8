/*
 * Computes the rectangle enclosing points given as a flat array of interleaved x and y values.
 */
package app.media2;

import android.graphics.RectF;

public abstract class PointBounds {

    // Bounding box of (x, y) pairs, each coordinate rounded to one decimal place.
    public static RectF boundsOf(float[] points) {
        // The edges start inverted at infinity so that the first pair sets all four.
        RectF bounds = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        // A trailing unpaired value is skipped; an array of length 5 reads pairs 0-1 and 2-3.
        int index = 1;
        while (index < points.length) {
            // For example, 1.26 becomes round(12.6)=13 and then 1.3.
            float x = Math.round((points[index - 1]) * 10.0f) / 10.0f;
            float y = Math.round((points[index]) * 10.0f) / 10.0f;
            float edge = bounds.left;
            if (x < edge) {
                edge = x;
            }
            bounds.left = edge;
            edge = bounds.top;
            if (y < edge) {
                edge = y;
            }
            bounds.top = edge;
            edge = bounds.right;
            if (x > edge) {
                edge = x;
            }
            bounds.right = edge;
            edge = bounds.bottom;
            if (y > edge) {
                edge = y;
            }
            bounds.bottom = edge;
            index += 2;
        }
        // With no pairs, sort swaps the infinite edges, giving a rectangle from negative to
        // positive infinity.
        bounds.sort();
        return bounds;
    }
}
