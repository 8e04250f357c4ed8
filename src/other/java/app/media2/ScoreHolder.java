/*
 * Copies a score builder's score into a final Float field, which may be null.
 */
package app.media2;

public final class ScoreHolder {

    public final Float score;

    public ScoreHolder(final scoring.ScoreBuilder builder) {
        score = (Float) builder.score;
    }

}
