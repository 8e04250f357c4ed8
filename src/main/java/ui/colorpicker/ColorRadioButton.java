package ui.colorpicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.imageedit.StyleableRes;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button drawn as a color dot with a ring; checking animates both outward over 200 ms.
 */
public final class ColorRadioButton extends AppCompatRadioButton implements ValueAnimator.AnimatorUpdateListener {
   public ValueAnimator animator;
   public int color;
   public int outBackground;
   public final Paint paint;
   public float progress;

   public ColorRadioButton(Context context, AttributeSet attrs) {
      super(context, attrs, 0);
      this.color = Color.parseColor("#FF5151");
      this.outBackground = -1;
      this.progress = 0.0F;
      // Flag 1 turns on anti-aliasing; layer type 1 below is a software layer.
      this.paint = new Paint(1);
      TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableRes.attrs);
      // These reads replace the defaults set above; an absent attribute gives -1, opaque white.
      this.color = attributes.getColor(0, -1);
      this.outBackground = attributes.getColor(1, -1);
      attributes.recycle();
      this.setButtonDrawable(null);
      this.paint.setColor(this.color);
      this.paint.setStrokeWidth(5.0F);
      this.setLayerType(1, null);
   }

   /**
    * Created on the first state change and reused, so reverse() continues from the current
    * progress.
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
      Paint.Style fill = Paint.Style.FILL;
      Paint paint = this.paint;
      paint.setStyle(fill);
      // Color 0 (transparent) draws only the ring.
      if(this.color != 0) {
         paint.setStrokeWidth(5.0F);
         paint.setColor(this.color);
         // Radii scale with progress. Example: a 100x80 view gives radius 40, so the fill grows
         // from 24 to 26 and the ring from 24 to 32.
         canvas.drawCircle(centerX, centerY, (this.progress * 0.049999952F + 0.6F) * radius, paint);
      }

      paint.setColor(this.outBackground);
      paint.setStyle(Paint.Style.STROKE);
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
      boolean changed;
      // Animates only real changes, so repeated calls with the same value do not restart the
      // animation.
      if(checked != this.isChecked()) {
         changed = true;
      } else {
         changed = false;
      }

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
