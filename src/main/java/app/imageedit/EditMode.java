/*
 * Editing modes of the picture editor; ImageLoadTask checks for CLIP after it installs a loaded
 * image.
 */
package app.imageedit;

public enum EditMode {
    OUTSIDE_MOSAIC,
    NONE,
    DOODLE,
    MOSAIC,
    CLIP
}
