/*
 * Loads the picture editor's image off the UI thread and installs it when decoding ends.
 * doInBackground reads the "image_uri" path from the activity's intent and measures the default
 * display. It then passes the image bounds, EXIF data and screen size to
 * BitmapDecoder.decodeSampled. onPostExecute binds the editor views, sets localized labels and
 * hands the bitmap to the view's EditImage. The activity is held weakly and checked for null or
 * finishing in both steps, so a closed editor is neither kept alive nor updated.
 */
package app.imageedit;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.vachel.editor.PictureEditActivity;
import com.vachel.editor.ui.PictureEditView;

import app.imagemodel.EditImage;
import app.media2.BitmapDecoder;
import app.media2.DimensionUtils;
import app.media2.LocalizedLabels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import ui.colorpicker.ColorRadioGroup;

/**
 * Mode 0: decodes the picture editor's image. (Mode 1, map clustering, stays out of the build.)
 */
public final class ImageLoadTask extends AsyncTask {
    /**
     * Always 0 with the only constructor here, so only the case 0 branches run.
     */
    public final int mode;
    /**
     * Holds a WeakReference to the PictureEditActivity, not the activity itself.
     */
    public final Object target;

    public ImageLoadTask(PictureEditActivity pictureEditActivity) {
        this.mode = 0;
        // The weak reference lets the activity be collected if it closes while the task is still
        // running.
        this.target = new WeakReference(pictureEditActivity);
    }

    /**
     * Runs off the UI thread. Mode 0 returns a Bitmap or null.
     */
    @Override
    public final Object doInBackground(Object[] objArr) {
        switch (this.mode) {
            case 0:
                PictureEditActivity pictureEditActivity = (PictureEditActivity) ((WeakReference) this.target).get();
                // Each failed null or finishing check falls through to the final null return,
                // which onPostExecute treats as a failed load.
                if (pictureEditActivity != null && !pictureEditActivity.isFinishing()) {
                    Intent intent = pictureEditActivity.getIntent();
                    if (intent != null) {
                        String imagePath = intent.getStringExtra("image_uri");
                        if (imagePath != null) {
                            // Uri.fromFile yields a file URI, which the content resolver below can
                            // open.
                            Uri imageUri = Uri.fromFile(new File(imagePath));
                            Context applicationContext = pictureEditActivity.getApplicationContext();
                            WindowManager windowManager = (WindowManager) pictureEditActivity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            // A missing window manager or display leaves width or height at 0, and
                            // that 0 goes to decodeSampled unchanged.
                            int screenHeight = 0;
                            int screenWidth;
                            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                                screenWidth = displayMetrics.widthPixels;
                            } else {
                                screenWidth = 0;
                            }
                            // Height comes from a second lookup of the window service; both reads
                            // use the default display's metrics.
                            WindowManager heightWindowManager = (WindowManager) pictureEditActivity.getSystemService(Context.WINDOW_SERVICE);
                            DisplayMetrics heightMetrics = new DisplayMetrics();
                            if (heightWindowManager != null && heightWindowManager.getDefaultDisplay() != null) {
                                heightWindowManager.getDefaultDisplay().getMetrics(heightMetrics);
                                screenHeight = heightMetrics.heightPixels;
                            }
                            if (imageUri != null) {
                                InputStream decodeStream = null;
                                InputStream exifStream = null;
                                InputStream boundsStream = null;
                                // Each pass needs a fresh stream: bounds, then EXIF, then the scaled decode
                                try {
                                    boundsStream = applicationContext.getContentResolver().openInputStream(imageUri);
                                    BitmapFactory.Options bounds = BitmapDecoder.readBounds(boundsStream);
                                    // Closed right after the bounds are read; the finally block
                                    // also passes it to closeAll.
                                    boundsStream.close();
                                    exifStream = applicationContext.getContentResolver().openInputStream(imageUri);
                                    ExifInterface exifInterface = new ExifInterface(exifStream);
                                    exifStream.close();
                                    decodeStream = applicationContext.getContentResolver().openInputStream(imageUri);
                                    // The finally block still runs after this return, so all three
                                    // streams reach closeAll.
                                    return BitmapDecoder.decodeSampled(decodeStream, bounds, exifInterface, screenWidth, screenHeight);
                                } catch (IOException e) {
                                    // An IOException from any of the three passes is printed, and
                                    // the method returns null.
                                    e.printStackTrace();
                                } finally {
                                    DimensionUtils.closeAll(decodeStream, exifStream, boundsStream);
                                }
                            }
                        }
                    }
                }
                return null;
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = (Bitmap) obj;
                PictureEditActivity pictureEditActivity = (PictureEditActivity) ((WeakReference) this.target).get();
                if (pictureEditActivity == null || pictureEditActivity.isFinishing()) {
                    return;
                }
                // A null bitmap from any failed or skipped load closes the editor.
                if (bitmap == null) {
                    pictureEditActivity.finish();
                    return;
                }
                // i is dismissed only while it is showing.
                Dialog dialog = pictureEditActivity.i;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Views are looked up by numeric resource id and stored in the activity's fields;
                // c gets the path listener, and d gets the check color and the change listener.
                pictureEditActivity.c = pictureEditActivity.findViewById(2131296564);
                pictureEditActivity.g = pictureEditActivity.findViewById(2131296975);
                pictureEditActivity.h = pictureEditActivity.findViewById(2131296976);
                pictureEditActivity.d = pictureEditActivity.findViewById(2131296398);
                pictureEditActivity.d.setCheckColor(pictureEditActivity.getResources().getColor(2131099817));
                pictureEditActivity.d.setOnCheckedChangeListener(pictureEditActivity);
                pictureEditActivity.f = pictureEditActivity.findViewById(2131296588);
                pictureEditActivity.j = pictureEditActivity.findViewById(2131296384);
                pictureEditActivity.k = pictureEditActivity.findViewById(2131296385);
                pictureEditActivity.l = pictureEditActivity.findViewById(2131296742);
                pictureEditActivity.m = pictureEditActivity.findViewById(2131296383);
                pictureEditActivity.c.setOnPathListener(pictureEditActivity);
                ((TextView) pictureEditActivity.findViewById(2131296759)).setText(LocalizedLabels.lookup("image_cancel"));
                ((TextView) pictureEditActivity.findViewById(2131296549)).setText(LocalizedLabels.lookup("image_done"));
                // Posts PeriodicTask in mode 0 to the main looper 500 ms after the views are
                // bound.
                new Handler(Looper.getMainLooper()).postDelayed(new PeriodicTask(pictureEditActivity, 0), 500);
                String imagePath = pictureEditActivity.getIntent().getStringExtra("image_uri");
                PictureEditView pictureEditView = pictureEditActivity.c;
                // k receives the raw path from the intent, not the file URI.
                pictureEditView.k = imagePath;
                EditImage editImage = pictureEditView.b;
                // A recycled bitmap is skipped and EditImage stays unchanged, but the view is
                // still invalidated.
                if (!bitmap.isRecycled()) {
                    editImage.image = bitmap;
                    // The previous mosaicImage is recycled and set to null before onImageChanged,
                    // so that call sees no mosaic.
                    Bitmap oldMosaic = editImage.mosaicImage;
                    if (oldMosaic != null) {
                        oldMosaic.recycle();
                    }
                    editImage.mosaicImage = null;
                    editImage.onImageChanged();
                    // initialized is reset before onWindowChanged, which runs with the unchanged
                    // windowFrame width and height.
                    editImage.initialized = false;
                    RectF rectF = editImage.windowFrame;
                    editImage.onWindowChanged(rectF.width(), rectF.height());
                    // Only CLIP mode resets the clip window, using clipFrame and targetRotation as
                    // they stand after onWindowChanged.
                    if (editImage.mode == EditMode.CLIP) {
                        editImage.clipWindow.reset(editImage.clipFrame, editImage.targetRotation);
                    }
                }
                // Redraws the view on every path that reaches here, including a recycled bitmap.
                pictureEditView.invalidate();
                return;
        }
    }
}
