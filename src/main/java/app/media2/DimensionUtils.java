/*
 * Static helpers for density-based dp-to-pixel conversion and for closing several streams quietly.
 */
package app.media2;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        // For example, at density 2.0, 16 dp becomes 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Closes each stream that is there, ignoring the errors of closing. */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            // Null entries are skipped, so callers can pass streams that were never opened.
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
