// Stand-in for the outside picture editor's canvas view (library com.vachel.editor, not served here):
// shows the edit model's picture fitted into the view and draws a submitted text onto the picture.
package com.vachel.editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.draw.PathSettings;
import app.imagemodel.EditImage;

public class PictureEditView extends View {
    /** Told each time the picture gets a new mark. */
    public interface OnPathListener {
        void onPathChanged();
    }

    /** The picture's path. */
    public String k;
    public final EditImage b = new EditImage();
    private OnPathListener pathListener;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public PictureEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPathListener(OnPathListener listener) {
        pathListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (b.image != null) {
            canvas.drawBitmap(b.image, null, b.frame, paint);
        }
    }

    /** Draws the text in the middle of the picture: in its color, or filled, on a box of its color. */
    public void addText(PathSettings settings) {
        Bitmap image = b.image.isMutable() ? b.image : b.image.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(image);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = Math.max(image.getWidth() / 12f, 12f);
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        textPaint.setColor(settings.color);
        if (settings.filled) {
            float half = textPaint.measureText(settings.text) / 2 + size / 2;
            canvas.drawRoundRect(x - half, y - size, x + half, y + size / 2, size / 4, size / 4, textPaint);
            textPaint.setColor(settings.color == Color.WHITE ? Color.BLACK : Color.WHITE);
        }
        canvas.drawText(settings.text, x, y, textPaint);
        b.image = image;
        invalidate();
        if (pathListener != null) {
            pathListener.onPathChanged();
        }
    }
}
