/*
 * AsyncTask that recomputes clusters off the UI thread for a ClusterCoordinator and hands the
 * resulting set to its renderer. doInBackground takes the zoom level as its first Float argument
 * and queries the algorithm's delegate while holding the algorithm's lock. onPostExecute then
 * passes the result, on the UI thread, to onClustersChanged.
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

import app.clustering.ClusterCoordinator;
import app.clustering.algo.LockedAlgorithm;
import app.imagemodel.EditImage;
import app.media2.BitmapDecoder;
import app.media2.DimensionUtils;
import app.media2.LocalizedLabels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Set;

import ui.colorpicker.ColorRadioGroup;

public final class ImageLoadTask extends AsyncTask {
    public final int mode;
    public final Object target;

    public ImageLoadTask(ClusterCoordinator clusterCoordinator) {
        // Mode is fixed at 1, and both switches have only a default branch, so every value takes
        // the clustering path.
        this.mode = 1;
        this.target = clusterCoordinator;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (this.mode) {
            default:
                // The cast expects execute to receive Float values, and zoom[0] is the level used.
                Float[] zoom = (Float[]) params;
                LockedAlgorithm algorithm = ((ClusterCoordinator) this.target).algorithm;
                // Locking before try and unlocking in finally releases the lock even if
                // getClusters throws.
                algorithm.lock();
                try {
                    return algorithm.delegate.getClusters(zoom[0].floatValue());
                } finally {
                    algorithm.unlock();
                }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (this.mode) {
            default:
                ((ClusterCoordinator) this.target).renderer.onClustersChanged((Set) result);
        }
    }
}
