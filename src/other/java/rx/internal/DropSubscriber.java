/*
 * An emitter that forwards a value only while requests are outstanding and lowers the count by one
 * per value. With no requests, mode 0 discards the value silently and mode 1 signals
 * MissingBackpressureException through reportError.
 */
package rx.internal;

import reactivex.FlowableSubscriber;
import app.media2.BackpressureHelper;
import exceptions.MissingBackpressureException;

public final class DropSubscriber extends BaseSubscriber {

   public final int mode;

   public DropSubscriber(FlowableSubscriber downstream, int mode) {
      super(downstream);
      this.mode = mode;
   }

   @Override
   public void onNext(Object value) {
      if (isCancelled()) {
         return;
      }

      if (value == null) {
         reportError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
         return;
      }

      // get reads the outstanding request count held in the inherited AtomicLong.
      if (get() != 0) {
         downstream.onNext(value);
         BackpressureHelper.produced(this, 1);
      } else {
         switch (mode) {
            case 0: {
               // no outstanding requests: the value is dropped
               return;
            }
            default: {
               reportError(new MissingBackpressureException("create: could not emit value due to lack of requests"));
               return;
            }
         }
      }
   }
}
