/*
 * A coroutine block that reports a trim failure through a Flutter MethodChannel result. create
 * copies the captured result and exception into a fresh instance, and invoke builds one and runs
 * invokeSuspend. invokeSuspend passes the resume value to ResultKt.throwOnFailure and then sends
 * error code TRIM_ERROR with the exception's message, which may be null, and no details.
 */
package app.trim;

import kotlin.Unit;
import coroutines.Continuation;
import internal.SuspendLambda;
import functions.Function2;
import app.config.ResultKt;
import io.flutter.plugin.common.MethodChannel;
import kotlinx.CoroutineScope;

public final class SendError extends SuspendLambda implements Function2 {
   public final MethodChannel.Result $result;
   public final Exception $e;

   public SendError(MethodChannel.Result result, Exception e, Continuation completion) {
      super(2, completion);
      this.$result = result;
      this.$e = e;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SendError(this.$result, this.$e, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SendError)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      String message = this.$e.getMessage();
      this.$result.error("TRIM_ERROR", message, null);
      return Unit.INSTANCE;
   }
}
