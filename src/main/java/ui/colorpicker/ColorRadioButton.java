/*
 * Draws a radio button as a filled dot of its color inside a ring of the outer background color,
 * both sized from half the view's smaller side. setChecked starts or reverses one 200 ms animator
 * that moves progress between 0 and 1. On each frame onAnimationUpdate stores the value and
 * invalidates, and draw turns progress into the two radii, so a checked button shows a larger dot
 * and ring.
 */
package ui.colorpicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zallenor.im.R;

import androidx.appcompat.widget.AppCompatRadioButton;

public final class ColorRadioButton extends AppCompatRadioButton implements ValueAnimator.AnimatorUpdateListener {
   public ValueAnimator animator;
   public int color;
   public int outBackground;
   public final Paint paint;
   public float progress;

   public ColorRadioButton(Context context, AttributeSet attrs) {
      super(context, attrs, 0);
      this.color = Color.parseColor("#FF5151");
      this.outBackground = Color.WHITE;
      this.progress = 0.0F;
      this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      // Styled attributes replace the defaults set above, and an absent attribute yields white.
      // The default button drawable is removed so that only the drawn circles mark the state.
      TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorRadioButton);
      this.color = attributes.getColor(R.styleable.ColorRadioButton_color, Color.WHITE);
      this.outBackground = attributes.getColor(R.styleable.ColorRadioButton_outBackground, Color.WHITE);
      attributes.recycle();
      this.setButtonDrawable(null);
      this.paint.setColor(this.color);
      this.paint.setStrokeWidth(5.0F);
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
   }

   /**
    * Built on first use and then reused, so a later reverse acts on the same animator.
    */
   private ValueAnimator getAnimator() {
      if(this.animator == null) {
         this.animator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
         this.animator.addUpdateListener(this);
         this.animator.setDuration(200L);
         this.animator.setInterpolator(new AccelerateDecelerateInterpolator());
      }

      return this.animator;
   }

   @Override
   public final void draw(Canvas canvas) {
      super.draw(canvas);
      float centerX = (float)this.getWidth() / 2.0F;
      float centerY = (float)this.getHeight() / 2.0F;
      float radius = Math.min(centerX, centerY);
      canvas.save();
      Paint paint = this.paint;
      paint.setStyle(Paint.Style.FILL);
      // A color of 0 skips the dot and draws only the ring.
      if(this.color != 0) {
         paint.setStrokeWidth(5.0F);
         paint.setColor(this.color);
         // The dot radius runs from 0.6 to 0.65 of the radius: with a radius of 50 that is 30
         // unchecked and 32.5 checked.
         canvas.drawCircle(centerX, centerY, (this.progress * 0.049999952F + 0.6F) * radius, paint);
      }

      paint.setColor(this.outBackground);
      paint.setStyle(Paint.Style.STROKE);
      // The ring radius runs from 0.6 to 0.8 of the radius, or 30 to 40 for a radius of 50, so the
      // ring moves away from the dot as progress rises.
      canvas.drawCircle(centerX, centerY, (this.progress * 0.19999999F + 0.6F) * radius, paint);
      canvas.restore();
   }

   public final int getColor() {
      return this.color;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animation) {
      this.progress = ((Float)animation.getAnimatedValue()).floatValue();
      this.invalidate();
   }

   @Override
   public final void setChecked(boolean checked) {
      // Read before super.setChecked changes the state, so a call with the current value starts no
      // animation.
      boolean changed = checked != this.isChecked();

      super.setChecked(checked);
      if(changed) {
         ValueAnimator animator = this.getAnimator();
         if(checked) {
            animator.start();
         } else {
            animator.reverse();
         }
      }

   }

   public final void setColor(int color) {
      this.color = color;
      this.paint.setColor(color);
   }
}
