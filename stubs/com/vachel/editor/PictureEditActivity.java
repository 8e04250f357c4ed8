// Stand-in for the outside picture editor's screen (library com.vachel.editor, not served here): a plain
// Activity that joins the project's editor pieces. LocalizedLabels is filled for "edit_language";
// ImageLoadTask decodes "image_uri" and binds the views; the text button opens TextInputDialog and a
// submitted text is drawn on the picture; "done" writes the picture back to its path and finishes with
// RESULT_OK; "cancel" asks in a dialog that DialogDismissListener serves. Doodle, mosaic and clip are
// not here.
package com.vachel.editor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.vachel.editor.ui.PictureEditView;
import com.zallenor.im.R;

import java.io.FileOutputStream;
import java.io.IOException;

import app.draw.PathSettings;
import app.imageedit.DialogDismissListener;
import app.imageedit.ImageLoadTask;
import app.media2.LocalizedLabels;
import ui.colorpicker.BackKeyListener;
import ui.colorpicker.ColorRadioGroup;
import ui.colorpicker.TextInputDialog;
import ui.colorpicker.TextSubmitListener;

public class PictureEditActivity extends Activity implements RadioGroup.OnCheckedChangeListener,
        PictureEditView.OnPathListener, TextSubmitListener, View.OnClickListener {
    public PictureEditView c;
    public ColorRadioGroup d;
    public View f;
    public ViewSwitcher g;
    public ViewSwitcher h;
    /** Shown while the picture loads. */
    public Dialog i;
    public ImageButton j;
    public ImageButton k;
    public ImageButton l;
    public ImageButton m;
    /** Asks whether to leave without saving. */
    public Dialog p;
    private TextInputDialog textDialog;
    private boolean edited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalizedLabels.load(this, getIntent().getStringExtra("edit_language"));
        setContentView(R.layout.picture_edit_activity);
        findViewById(R.id.edit_cancel).setOnClickListener(this);
        findViewById(R.id.edit_done).setOnClickListener(this);
        findViewById(R.id.edit_text_tool).setOnClickListener(this);
        i = new Dialog(this);
        i.setContentView(new ProgressBar(this));
        i.setOnKeyListener(new BackKeyListener());
        i.show();
        new ImageLoadTask(this).execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.edit_text_tool) {
            if (textDialog == null) {
                textDialog = new TextInputDialog(this, this);
            }
            textDialog.show();
        } else if (id == R.id.edit_cancel) {
            if (p == null) {
                p = new Dialog(this);
                p.setContentView(R.layout.picture_edit_quit);
                ((TextView) p.findViewById(R.id.edit_quit_message)).setText(LocalizedLabels.lookup("image_quit_tip"));
                TextView keep = p.findViewById(R.id.edit_quit_keep);
                keep.setText(LocalizedLabels.lookup("image_keep"));
                keep.setOnClickListener(new DialogDismissListener(this, 0));
                TextView quit = p.findViewById(R.id.edit_quit_confirm);
                quit.setText(LocalizedLabels.lookup("image_quit"));
                quit.setOnClickListener(new DialogDismissListener(this, 2));
            }
            p.show();
        } else if (id == R.id.edit_done) {
            if (edited) {
                Bitmap.CompressFormat format = c.k.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                try (FileOutputStream out = new FileOutputStream(c.k)) {
                    c.b.image.compress(format, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    /** The loading dialog goes with the screen, also when a picture that cannot be read closes it. */
    @Override
    protected void onDestroy() {
        i.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSubmit(PathSettings settings) {
        c.addText(settings);
    }

    @Override
    public void onPathChanged() {
        edited = true;
    }

    /** The doodle color: this stand-in has no doodle tool. */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    }
}
