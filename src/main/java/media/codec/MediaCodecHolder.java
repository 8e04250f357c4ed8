/*
 * Wraps a single MediaCodec reference, fixed when the holder is built.
 */
package media.codec;

import android.media.MediaCodec;

public final class MediaCodecHolder {
    public final MediaCodec codec;

    public MediaCodecHolder(MediaCodec mediaCodec) {
        this.codec = mediaCodec;
    }
}
