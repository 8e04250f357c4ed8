package app.imageedit;

import com.vachel.editor.PictureEditActivity;
import com.vachel.editor.ui.PictureEditView;

/**
 * Mode 0: once the editor's canvas is laid out, fits the picture into it.
 */
public final class PeriodicTask implements Runnable {
    public final Object target;
    public final int mode;

    public PeriodicTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (this.mode == 0) {
            PictureEditView view = ((PictureEditActivity) this.target).c;
            view.b.onWindowChanged(view.getWidth(), view.getHeight());
            view.invalidate();
        }
    }
}
