package output

import media2.MediaOutputBase

/**
 * The photo is returned as a small bitmap in the result's "data" extra.
 */
class BitmapMediaOutput : MediaOutputBase(), MediaOutput
