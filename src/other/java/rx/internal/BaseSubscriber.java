/*
 * Base for emitters that feed a downstream FlowableSubscriber under backpressure. The inherited
 * AtomicLong holds the outstanding request count: request passes valid amounts to
 * BackpressureHelper.add and then calls the onRequested hook, and subclasses lower the count as
 * they emit. The SequentialDisposable resource marks the end state: cancel, complete and error all
 * dispose it, and isCancelled checks for the disposed marker, so once any of these runs, later
 * complete or error calls return without signalling.
 */
package rx.internal;

import reactivestreams.Subscription;
import reactivex.FlowableEmitter;
import reactivex.FlowableSubscriber;
import app.media2.BackpressureHelper;
import app.media2.RxJavaPlugins;
import disposables.DisposableHelper;
import disposables.SequentialDisposable;
import subscriptions.SubscriptionHelper;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseSubscriber extends AtomicLong implements FlowableEmitter, Subscription {

   public final SequentialDisposable resource;
   public final FlowableSubscriber downstream;

   public BaseSubscriber(FlowableSubscriber downstream) {
      this.downstream = downstream;
      this.resource = new SequentialDisposable();
   }

   @Override
   public final void request(long n) {
      if (SubscriptionHelper.validate(n)) {
         BackpressureHelper.add(this, n);
         onRequested();
      }
   }

   public void onRequested() {
   }

   @Override
   public final void cancel() {
      SequentialDisposable resource = this.resource;
      DisposableHelper.dispose(resource);
      onCancelled();
   }

   public void onCancelled() {
   }

   @Override
   public void onComplete() {
      SequentialDisposable resource = this.resource;
      if (isCancelled()) {
         return;
      }
      try {
         downstream.onComplete();
      } finally {
         // Disposed even when downstream throws, so later signals see the cancelled state.
         DisposableHelper.dispose(resource);
      }
   }

   public final void complete() {
      SequentialDisposable resource = this.resource;
      if (isCancelled()) {
         return;
      }
      try {
         downstream.onComplete();
      } finally {
         DisposableHelper.dispose(resource);
      }
   }

   /**
    * Subclasses override this to defer or refuse the error; the default delivers it at once.
    */
   public boolean tryOnError(Throwable error) {
      return error(error);
   }

   public final boolean error(Throwable error) {
      if (error == null) {
         // A null error is replaced so that downstream always receives a Throwable.
         error = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
      }
      SequentialDisposable resource = this.resource;
      if (isCancelled()) {
         // Returns false after termination, and reportError then routes the error to
         // RxJavaPlugins.
         return false;
      }
      try {
         downstream.onError(error);
      } finally {
         DisposableHelper.dispose(resource);
      }

      return true;
   }

   public final void reportError(Throwable error) {
      if (!tryOnError(error)) {
         RxJavaPlugins.onError(error);
      }
   }

   public final boolean isCancelled() {
      return resource.get() == DisposableHelper.DISPOSED;
   }

   @Override
   public final String toString() {
      return getClass().getSimpleName() + "{" + super.toString() + "}";
   }
}
