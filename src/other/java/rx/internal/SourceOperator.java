/*
 * Base for Flowables built on an upstream Flowable, which is checked for null and stored in
 * source.
 */
package rx.internal;

import reactivex.Flowable;
import app.check.ObjectHelper;

public abstract class SourceOperator extends Flowable {

   public final Flowable source;

   public SourceOperator(Flowable source) {
      ObjectHelper.requireNonNull(source, "source is null");
      this.source = source;
   }
}
