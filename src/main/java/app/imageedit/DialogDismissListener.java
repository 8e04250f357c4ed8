/*
 * Click listener for PictureEditActivity: modes 0 and 1 dismiss the activity's p, and any other
 * mode dismisses p and then finishes the activity.
 */
package app.imageedit;

import android.view.View;

import com.vachel.editor.PictureEditActivity;

public final class DialogDismissListener implements View.OnClickListener {

    public final int mode;
    public final PictureEditActivity activity;

    public DialogDismissListener(PictureEditActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode){
            case 0:
                this.activity.p.dismiss();
                return;
            case 1:
                this.activity.p.dismiss();
                return;
            default:
                this.activity.p.dismiss();
                // finish runs after dismiss, so p is closed before the activity ends.
                this.activity.finish();
        }
    }
}
