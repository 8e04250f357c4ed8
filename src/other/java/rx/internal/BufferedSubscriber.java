/*
 * An emitter that holds values until downstream requests them. Mode 0 keeps every value in a
 * queue, while mode 1 keeps only the latest in an AtomicReference, so a new value overwrites one
 * that has not been sent. onNext, request, error and completion all record state and then call
 * drain. The wip counter lets only one thread run the drain loop at a time; other calls just raise
 * the counter so the loop makes another pass. Error and completion are stored and delivered only
 * after the buffer empties.
 */
package rx.internal;

import reactivex.FlowableSubscriber;
import app.media2.BackpressureHelper;
import queue.SpscLinkedArrayQueue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class BufferedSubscriber extends BaseSubscriber {

   /**
    * Set on completion or error. It is volatile because drain may read it on another thread.
    */
   public volatile boolean done;
   /**
    * Written before done is set, so a drain that reads done as true also sees the error.
    */
   public Throwable error;

   /**
    * Holds the queue in mode 0 and the AtomicReference in mode 1, cast according to the mode.
    */
   public final Object queue;
   /**
    * Counts drain calls; the caller that moves it up from 0 runs the loop.
    */
   public final AtomicInteger wip;

   public final int mode;

   public BufferedSubscriber(FlowableSubscriber downstream, int capacity) {
      super(downstream);
      this.mode = 0;
      this.queue = new SpscLinkedArrayQueue(capacity);
      this.wip = new AtomicInteger();
   }

   public BufferedSubscriber(FlowableSubscriber downstream) {
      super(downstream);
      this.mode = 1;
      this.queue = new AtomicReference<>();
      this.wip = new AtomicInteger();
   }

   @Override
   public void onRequested() {
      // Both modes drain, so newly granted requests release buffered values.
      switch (mode) {
         case 0: {
            drain();
            return;
         }
         default: {
            drain();
            return;
         }
      }
   }

   @Override
   public void onCancelled() {
      switch (mode) {
         case 0: {
            // Clears the buffer only when no drain is running; a running drain sees the cancel and
            // clears it itself. The raised counter also keeps later drains from entering.
            if (wip.getAndIncrement() == 0) {
               ((SpscLinkedArrayQueue) queue).clear();
            }
            return;
         }
         default: {
            if (wip.getAndIncrement() == 0) {
               ((AtomicReference) queue).lazySet(null);
            }
            return;
         }
      }
   }

   @Override
   public void onNext(Object value) {
      switch (mode) {
         case 0: {
            // Values after termination or cancel are ignored, and a null value becomes an error.
            if (done || isCancelled()) {
               return;
            }
            if (value == null) {
               reportError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
               return;
            }

            ((SpscLinkedArrayQueue) queue).offer(value);
            // The value is queued even when no requests are outstanding; drain emits only as far
            // as requests allow.
            drain();
            return;
         }
         default: {
            if (done || isCancelled()) {
               return;
            }

            if (value == null) {
               reportError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
               return;
            }

            ((AtomicReference) queue).set(value);
            // set replaces any value that drain has not yet taken, so only the latest reaches
            // downstream.
            drain();
            return;
         }
      }
   }

   @Override
   public boolean tryOnError(Throwable error) {
      switch (mode) {
         case 0: {
            // Returns false after termination so that reportError sends the error to
            // RxJavaPlugins. Otherwise the error waits behind buffered values.
            if (done || isCancelled()) {
               return false;
            }

            this.error = error;
            done = true;
            drain();
            return true;
         }
         default: {
            if (done || isCancelled()) {
               return false;
            }

            this.error = error;
            done = true;
            drain();
            return true;
         }
      }
   }

   @Override
   public void onComplete() {
      switch (mode) {
         case 0: {
            // Completion is deferred: drain completes downstream only once the buffer is empty.
            done = true;
            drain();
            return;
         }
         default: {
            done = true;
            drain();
            return;
         }
      }
   }

   public final void drain() {
      switch (mode) {
         case 0: {
            // Only the caller that moves wip up from 0 enters; the others leave having recorded a
            // missed pass.
            if (wip.getAndIncrement() == 0) {
               int missed = 1;
               FlowableSubscriber subscriber = downstream;
               SpscLinkedArrayQueue q = (SpscLinkedArrayQueue) queue;

               for (;;) {
                  // A snapshot of the outstanding requests, against which this pass counts its
                  // emitted values.
                  long requests = get();
                  long emitted = 0;

                  while (requests != emitted) {
                     if (isCancelled()) {
                        q.clear();
                        return;
                     }

                     boolean sourceDone = done;
                     // done is read before polling, so a done flag followed by an empty poll means
                     // no value can still be pending, and terminating is correct.
                     Object value = q.poll();
                     boolean empty = value == null;

                     if (sourceDone && empty) {
                        Throwable error = this.error;
                        if (error != null) {
                           error(error);
                        } else {
                           complete();
                        }
                        return;
                     } else if (empty) {
                        // Empty but not done: the next onNext will drain again.
                        break;
                     }

                     subscriber.onNext(value);
                     emitted++;
                  }

                  // Requests are used up, but the stream still ends if it is done and empty. For
                  // example, after request(2), two values and onComplete, the loop sends both and
                  // then completes without waiting for another request.
                  if (requests == emitted) {
                     if (isCancelled()) {
                        q.clear();
                        return;
                     }


                     boolean sourceDone = done;
                     boolean empty = q.isEmpty();

                     if (sourceDone && empty) {
                        Throwable error = this.error;
                        if (error != null) {
                           error(error);
                        } else {
                           complete();
                        }
                        return;
                     }
                  }

                  if (emitted != 0) {
                     // Lowers the request count by the number of values sent in this pass.
                     BackpressureHelper.produced(this, emitted);
                  }
                  // If other calls raised wip during the pass, the result is nonzero and the loop
                  // repeats. For example, a pass starts with missed 1 and two drains arrive, so
                  // wip is 3: adding -1 gives 2, the next pass adds -2, reaches 0 and exits.
                  missed = wip.addAndGet(-missed);
                  if (missed == 0) {
                     break;
                  }
               }
            }
            return;
         }
         default: {
            if (wip.getAndIncrement() == 0) {
               int missed = 1;
               FlowableSubscriber subscriber = downstream;
               AtomicReference q = (AtomicReference) queue;

               for (;;) {
                  long requests = get();
                  long emitted = 0;

                  while (emitted != requests) {
                     if (isCancelled()) {
                        q.lazySet(null);
                        return;
                     }

                     boolean sourceDone = done;
                     // getAndSet takes the value and empties the slot in one step, so a racing
                     // onNext's value is either taken now or left for that call's drain pass.
                     Object value = q.getAndSet(null);
                     boolean empty = value == null;

                     if (sourceDone && empty) {
                        Throwable error = this.error;
                        if (error != null) {
                           error(error);
                        } else {
                           complete();
                        }
                        return;
                     } else if (empty) {
                        break;
                     }

                     subscriber.onNext(value);
                     emitted++;
                  }

                  if (emitted == requests) {
                     if (isCancelled()) {
                        q.lazySet(null);
                        return;
                     }

                     boolean sourceDone = done;
                     // Only peeks at the slot, because no requests remain to send a value.
                     boolean empty = (q.get() == null);

                     if (sourceDone && empty) {
                        Throwable error = this.error;
                        if (error != null) {
                           error(error);
                        } else {
                           complete();
                        }
                        return;
                     }
                  }

                  if (emitted != 0) {
                     BackpressureHelper.produced(this, emitted);
                  }
                  missed = wip.addAndGet(-missed);
                  if (missed == 0) {
                     break;
                  }
               }
            }
            return;
         }
      }
   }
}
