/*
 * A coroutine block that reports a finished trim through a Flutter MethodChannel result. create
 * copies the captured result and trimmed path into a fresh instance, and invoke builds one and
 * runs invokeSuspend. invokeSuspend passes the resume value to ResultKt.throwOnFailure and then
 * sends the path as the success value.
 */
package app.trim;

import kotlin.Unit;
import coroutines.Continuation;
import internal.SuspendLambda;
import functions.Function2;
import app.config.ResultKt;
import io.flutter.plugin.common.MethodChannel;
import kotlinx.CoroutineScope;

public final class SendSuccess extends SuspendLambda implements Function2 {
   public final MethodChannel.Result $result;
   public final String $trimmedPath;

   public SendSuccess(MethodChannel.Result result, String trimmedPath, Continuation completion) {
      super(2, completion);
      this.$result = result;
      this.$trimmedPath = trimmedPath;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new SendSuccess(this.$result, this.$trimmedPath, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SendSuccess)this.create((CoroutineScope)scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      this.$result.success(this.$trimmedPath);
      return Unit.INSTANCE;
   }
}
