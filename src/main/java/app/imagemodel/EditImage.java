package app.imagemodel;

import android.graphics.Bitmap;
import android.graphics.RectF;

import app.imageedit.EditMode;

/**
 * The editor's picture model: the picture, where it shows in the canvas window, and the edit mode.
 */
public class EditImage {
    public Bitmap image;
    public Bitmap mosaicImage;
    public boolean initialized;
    public final RectF windowFrame = new RectF();
    /** Where the picture shows in the window. */
    public final RectF frame = new RectF();
    public EditMode mode = EditMode.NONE;
    public final ClipWindow clipWindow = new ClipWindow();
    public final RectF clipFrame = new RectF();
    public float targetRotation;

    /** A new picture: it shows at its own size and is clipped nowhere. */
    public void onImageChanged() {
        frame.set(0, 0, image.getWidth(), image.getHeight());
        clipFrame.set(frame);
    }

    /** The window has a new size: a picture not yet placed is fitted into it, centred. */
    public void onWindowChanged(float width, float height) {
        windowFrame.set(0, 0, width, height);
        if (initialized || image == null || width <= 0 || height <= 0) {
            return;
        }
        float scale = Math.min(width / image.getWidth(), height / image.getHeight());
        float halfWidth = image.getWidth() * scale / 2;
        float halfHeight = image.getHeight() * scale / 2;
        frame.set(width / 2 - halfWidth, height / 2 - halfHeight, width / 2 + halfWidth, height / 2 + halfHeight);
        initialized = true;
    }

    /** The clip tool's window. */
    public static class ClipWindow {
        public final RectF frame = new RectF();
        public float rotation;

        public void reset(RectF clipFrame, float targetRotation) {
            frame.set(clipFrame);
            rotation = targetRotation;
        }
    }
}
