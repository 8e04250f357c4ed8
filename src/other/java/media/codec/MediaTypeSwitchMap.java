/*
 * Builds a table from MediaType ordinals to small case numbers: AUDIO gives 1, VIDEO gives 2, and
 * every other constant keeps 0.
 */
package media.codec;

import media.tracks.MediaType;

public abstract class MediaTypeSwitchMap {
    // Maps each media type's ordinal to its switch case index
    public static final int[] $SwitchMap$media$tracks$MediaType = new int[MediaType.values().length];

    static {
        // A constant missing at run time raises NoSuchFieldError, which is swallowed so that the
        // entry stays 0.
        try {
            $SwitchMap$media$tracks$MediaType[MediaType.AUDIO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$media$tracks$MediaType[MediaType.VIDEO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
