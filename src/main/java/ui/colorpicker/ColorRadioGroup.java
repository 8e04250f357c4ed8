/*
 * A RadioGroup that reads and sets its checked button by color. Every child is cast to
 * ColorRadioButton.
 */
package ui.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ColorRadioGroup extends RadioGroup {
   public ColorRadioGroup(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public int getCheckColor() {
      ColorRadioButton checked = this.findViewById(this.getCheckedRadioButtonId());
      // With no button checked it returns a fixed default color.
      return checked != null ? checked.getColor() : Color.parseColor("#FF5151");
   }

   public void setCheckColor(int color) {
      int childCount = this.getChildCount();

      for(int index = 0; index < childCount; ++index) {
         ColorRadioButton child = (ColorRadioButton)this.getChildAt(index);
         // Only the first child with an equal color is checked; with no match nothing changes.
         if(child.getColor() == color) {
            child.setChecked(true);
            break;
         }
      }

   }
}
