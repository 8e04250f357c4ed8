package ui.colorpicker;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
   // Consumes every key event sent to the dialog.
   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      // Returning true stops default handling, so the back key cannot dismiss the dialog.
      return true;
   }
}
