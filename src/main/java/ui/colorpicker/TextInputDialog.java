/*
 * A full-screen dialog for entering text with a color and a filled flag, which are handed to a
 * TextSubmitListener as a PathSettings. onCreate wires the views and listeners and installs a
 * rounded background on the field. onStart fills the fields either from pendingData, which it then
 * clears, or with empty defaults, and then syncs the color group. A color change and a toggle both
 * go through updateSelectionState to restyle the field. Done submits non-empty text and dismisses;
 * cancel only dismisses.
 */
package ui.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.draw.PathSettings;
import app.media2.DimensionUtils;
import app.media2.LocalizedLabels;

public final class TextInputDialog extends Dialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, View.OnTouchListener {
   public ColorRadioGroup colorGroup;
   public EditText inputField;
   public final TextSubmitListener listener;
   /**
    * Values to restore at the next onStart. onStart consumes and clears them, so a later show
    * starts empty.
    */
   public PathSettings pendingData;
   /**
    * The color used both for styling and for the submitted settings.
    */
   public int selectedColor;
   /**
    * Its selected state is the filled flag that styling and submit read.
    */
   public View toggleView;

   public TextInputDialog(Context context, TextSubmitListener listener) {
      super(context, 2131952202);
      this.setContentView(2131492925);
      this.listener = listener;
      Window window = this.getWindow();
      // The match-parent layout is applied only when a window is present.
      if(window != null) {
         window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      }

      EditText textField = this.findViewById(2131296490);
      textField.setHint(LocalizedLabels.lookup("add_text"));
      textField.setHintTextColor(Color.parseColor("#FF5151"));
      ((TextView)this.findViewById(2131296930)).setText(LocalizedLabels.lookup("image_done"));
      ((TextView)this.findViewById(2131296928)).setText(LocalizedLabels.lookup("image_cancel"));
   }

   // Filled: contrasting text on a background of the selected color; otherwise text in the selected color.
   public final void updateSelectionState(boolean filled) {
      // Must run after onCreate, which installs the GradientDrawable that this cast expects.
      GradientDrawable background = (GradientDrawable)this.inputField.getBackground();
      if(filled) {
         // On a white fill the text turns black, on any other fill white.
         boolean isWhite = this.selectedColor == Color.WHITE;

         int textColor;
         if(isWhite) {
            textColor = Color.BLACK;
         } else {
            textColor = Color.WHITE;
         }

         this.inputField.setTextColor(textColor);
         background.setColor(this.selectedColor);
      } else {
         this.inputField.setTextColor(this.selectedColor);
         background.setColor(Color.TRANSPARENT);
      }

   }

   @Override
   public final void onCheckedChanged(RadioGroup group, int checkedId) {
      // Reads the color from the group rather than from checkedId, then restyles while keeping the
      // current filled state.
      this.selectedColor = this.colorGroup.getCheckColor();
      this.updateSelectionState(this.toggleView.isSelected());
   }

   @Override
   public final void onClick(View view) {
      int id = view.getId();
      if(id == 2131296930) {
         String text = this.inputField.getText().toString();
         // Empty text or a null listener skips the submit, but done still dismisses.
         if(!TextUtils.isEmpty(text)) {
            if(this.listener != null) {
               boolean selected = this.toggleView.isSelected();
               PathSettings settings = new PathSettings();
               settings.text = text;
               settings.color = this.selectedColor;
               settings.filled = selected;
               this.listener.onSubmit(settings);
            }
         }

         this.dismiss();
      } else if(id == 2131296928) {
         this.dismiss();
      } else if(id == 2131296482) {
         // Flips the view's own selected state, which later submits and restyles read as the
         // filled flag.
         boolean selected = !view.isSelected();

         view.setSelected(selected);
         this.updateSelectionState(selected);
      }

   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.colorGroup = this.findViewById(2131296398);
      this.colorGroup.setOnCheckedChangeListener(this);
      this.inputField = this.findViewById(2131296490);
      this.toggleView = this.findViewById(2131296482);
      this.inputField.requestFocus();
      this.findViewById(2131296928).setOnClickListener(this);
      this.findViewById(2131296930).setOnClickListener(this);
      this.toggleView.setOnClickListener(this);
      // A transparent background with 10 dp corners. updateSelectionState later changes only its
      // color.
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.TRANSPARENT);
      background.setCornerRadius(DimensionUtils.dpToPx(this.getContext(), 10.0F));
      this.inputField.setBackground(background);
      this.findViewById(2131296756).setOnTouchListener(this);
   }

   @Override
   public final void onStart() {
      super.onStart();
      PathSettings pending = this.pendingData;
      if(pending != null) {
         this.inputField.setText(pending.text);
         // Color and text come from the pending settings, and the cursor moves to the end when
         // there is text.
         this.selectedColor = this.pendingData.color;
         if(!TextUtils.isEmpty(this.pendingData.text)) {
            this.inputField.setSelection(this.inputField.length());
         }

         this.toggleView.setSelected(this.pendingData.filled);
         this.updateSelectionState(this.pendingData.filled);
         // Cleared so that the next show takes the default branch.
         this.pendingData = null;
      } else {
         this.inputField.setText("");
         // Default branch: empty text, the checked button's color or the group's fallback,
         // unfilled, and a request for the soft keyboard.
         this.selectedColor = this.colorGroup.getCheckColor();
         this.toggleView.setSelected(false);
         this.updateSelectionState(false);
         InputMethodManager inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
         if(inputMethodManager != null) {
            this.inputField.requestFocus();
            inputMethodManager.showSoftInput(this.inputField, 0);
         }
      }

      // Checks the button whose color equals the selected color; with no match the group keeps
      // its previous check.
      this.colorGroup.setCheckColor(this.selectedColor);
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      // Any touch on that view refocuses the field and asks for the keyboard. Returning false
      // leaves the event to other handlers.
      InputMethodManager inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if(inputMethodManager != null) {
         this.inputField.requestFocus();
         inputMethodManager.showSoftInput(this.inputField, 0);
      }

      return false;
   }
}
