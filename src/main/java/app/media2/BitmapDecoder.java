package app.media2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.InputStream;

public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /** Reads only the picture's size. */
    public static BitmapFactory.Options readBounds(InputStream input) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        return options;
    }

    /**
     * Decodes the picture halved as often as it stays at least the screen's size (a screen size of 0
     * keeps it whole), turned upright by its EXIF orientation. Null when it cannot be decoded.
     */
    public static Bitmap decodeSampled(InputStream input, BitmapFactory.Options bounds, ExifInterface exif, int screenWidth, int screenHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (screenWidth > 0 && screenHeight > 0) {
            while (bounds.outWidth / (options.inSampleSize * 2) >= screenWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= screenHeight) {
                options.inSampleSize *= 2;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
