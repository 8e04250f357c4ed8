/*
 * A dialog that dismisses itself when a lifecycle it observes reaches ON_DESTROY. The handler is
 * named onStop but is bound to the destroy event.
 */
package ui.colorpicker;

import android.app.Dialog;
import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class LifecycleDialog extends Dialog implements LifecycleObserver {

   public LifecycleDialog(Context context, int themeResId) {
      super(context, themeResId);
   }

   // Dismisses the dialog when the observed lifecycle is destroyed.
   @Override
   @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   public void onStop() {
      this.dismiss();
   }
}
