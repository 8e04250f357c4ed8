package app.media2;

import android.os.SystemClock;

/**
 * Utility to transform a {@link track.TrackSelectionState} into a {@link loading.FallbackCounts}.
 */
public abstract class SampleSummarizer {

    /** Returns a {@link loading.FallbackCounts} from the given {@link track.TrackSelectionState}. */
    public static loading.FallbackCounts summarize(track.TrackSelectionState source) {
        // The clock is read once, so every entry is tested against the same instant.
        long now = SystemClock.elapsedRealtime();
        int total = source.length();
        int excluded = 0;
        for (int i = 0; i < total; i++) {
            if (source.isExcluded(i, now)) {
                excluded++;
            }
        }
        // Passes the entry count and the number excluded at that instant; the first two values are
        // fixed.
        return new loading.FallbackCounts(1, 0, total, excluded);
    }
}
