/*
 * A Flowable that runs a FlowableOnSubscribe source against an emitter chosen by the backpressure
 * strategy. MISSING, ERROR, DROP and LATEST each map to their own emitter, and any other strategy
 * gets a queue of BUFFER_SIZE. The emitter reaches onSubscribe before the source runs, so
 * downstream can request or cancel first.
 */
package rx.internal;

import reactivex.BackpressureStrategy;
import reactivex.FlowableSubscriber;
import reactivex.Flowable;
import reactivex.FlowableOnSubscribe;
import app.media2.Exceptions;

public final class EmitterFlowable extends Flowable {

   public final FlowableOnSubscribe source;
   public final BackpressureStrategy strategy;

   public EmitterFlowable(FlowableOnSubscribe source, BackpressureStrategy strategy) {
      this.source = source;
      this.strategy = strategy;
   }

   @Override
   public final void subscribeActual(FlowableSubscriber downstream) {
      BaseSubscriber emitter;
      switch (strategy) {
         case MISSING:
            emitter = new MissingSubscriber(downstream);
            break;
         case ERROR:
            emitter = new DropSubscriber(downstream, 1);
            break;
         case DROP:
            emitter = new DropSubscriber(downstream, 0);
            break;
         case LATEST:
            emitter = new BufferedSubscriber(downstream);
            break;
         default:
            emitter = new BufferedSubscriber(downstream, BUFFER_SIZE);
            break;
      }

      downstream.onSubscribe(emitter);
      try {
         source.subscribe(emitter);
      } catch (Throwable t) {
         // Throwables that Exceptions.throwIfFatal does not rethrow go through reportError.
         Exceptions.throwIfFatal(t);
         emitter.reportError(t);
      }
   }
}
