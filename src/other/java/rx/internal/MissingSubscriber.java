/*
 * An emitter that forwards every non-null value regardless of requests and then lowers the request
 * count by one, never below zero.
 */
package rx.internal;

import reactivex.FlowableSubscriber;

public final class MissingSubscriber extends BaseSubscriber {

   public MissingSubscriber(FlowableSubscriber downstream) {
      super(downstream);
   }

   @Override
   public void onNext(Object value) {
      if (isCancelled()) {
         return;
      }

      if (value != null) {
         downstream.onNext(value);
      } else {
         reportError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
         return;
      }

      long requests;
      do {
         requests = get();
         // Retries until the compare-and-set succeeds or the count reads 0, which is left
         // unchanged.
         if (requests == 0 || compareAndSet(requests, requests - 1)) {
            break;
         }
      } while (true);
   }
}
