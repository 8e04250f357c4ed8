/*
 * A Flowable that emits the single value of a CameraProviderFuture and then completes.
 * subscribeActual hands a DeferredScalarSubscription to downstream first and then calls future.get
 * on the subscribing thread. A failure becomes onError unless the subscription is already
 * cancelled, and a null result becomes a NullPointerException error. Otherwise the value is sent
 * at once if it was already requested, or parked in the subscription for a later request.
 */
package rx.internal;

import camera.CameraProviderFuture;
import reactivex.FlowableSubscriber;
import reactivex.Flowable;
import app.media2.Exceptions;
import subscriptions.DeferredScalarSubscription;

public final class FromFuture extends Flowable {

   public final CameraProviderFuture future;

   public FromFuture(CameraProviderFuture future) {
      this.future = future;
   }

   @Override
   public final void subscribeActual(FlowableSubscriber downstream) {
      DeferredScalarSubscription subscription = new DeferredScalarSubscription(downstream);
      downstream.onSubscribe(subscription);

      Object value;
      try {
         value = future.get();
      } catch (Throwable t) {
         Exceptions.throwIfFatal(t);
         if (subscription.get() == 4) return;
         downstream.onError(t);
         return;
      }

      if (value == null) {
         downstream.onError(new NullPointerException("The future returned null"));
         return;
      }

      // Hand the value over depending on the subscription state (4 means cancelled).
      int state = subscription.get();
      for (;;) {
         if (state == 8) {
            subscription.value = value;
            subscription.lazySet(16);

            FlowableSubscriber d = subscription.downstream;
            d.onNext(value);
            // onComplete is skipped if onNext led to a cancel.
            if (subscription.get() != 4) {
               d.onComplete();
            }
            return;
         }

         // Clears bit 2, so only states 0 and 2 go on; for example, state 1 or 4 gives a nonzero
         // result and the value is not sent.
         if ((state & ~2) != 0) {
            return;
         }

         if (state == 2) {
            // already requested: emit right away
            subscription.lazySet(3);
            FlowableSubscriber d = subscription.downstream;
            d.onNext(value);
            if (subscription.get() != 4) {
               d.onComplete();
            }
            return;
         }

         // not requested yet: store the value for a later request
         subscription.value = value;
         // If the state has moved away from 0, the loop rereads it; on cancel the parked value is
         // released.
         if (subscription.compareAndSet(0, 1)) {
            return;
         }

         state = subscription.get();
         if (state == 4) {
            subscription.value = null;
            return;
         }
      }
   }
}
