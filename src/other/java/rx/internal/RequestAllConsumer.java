/*
 * A consumer that requests Long.MAX_VALUE on the subscription it receives.
 */
package rx.internal;

import reactivestreams.Subscription;
import rxfunctions.Consumer;

public enum RequestAllConsumer implements Consumer {

   INSTANCE;

   @Override
   public void accept(Object t) {
      ((Subscription) t).request(Long.MAX_VALUE);
   }
}
