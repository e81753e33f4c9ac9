/*
 * Starts coroutines on their dispatcher and sends any throwable raised during the start to the
 * completion continuation. Both start methods intercept the continuation, resume it with Unit
 * through the cancellable dispatch path, and on a throwable call resumeWithException. That method
 * fails completion and then rethrows the same throwable unchecked. The default-argument variant
 * only fills in a missing cancellation handler before it delegates.
 */
package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineUtils {

   /**
    * Resumes the continuation with a failed Result wrapping exception, then rethrows it, so a call
    * here never returns normally.
    */
   private static final void resumeWithException(Continuation $this$resumeWithException, Throwable exception) {
      Result.Companion companion = Result.Companion;
      $this$resumeWithException.resumeWith(ResultKt.createFailure(exception));
      throw sneakyThrow(exception);
   }

   public static final void startCoroutineCatching(Continuation $this$startCoroutineCatching, Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted($this$startCoroutineCatching);
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, (Function1)null);
      } catch (Throwable error) {
         resumeWithException(completion, error);
      }
   }

   public static final void startCoroutineWithReceiver(Function2 $this$startCoroutineWithReceiver, Object receiver, Continuation completion, Function1 onCancellation) {
      try {
         // Builds the coroutine from the two-argument function, with receiver as its first
         // argument and completion as the continuation run when it finishes, then wraps it with
         // the context's interceptor.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineWithReceiver, receiver, completion));
         Result.Companion companion = Result.Companion;
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable error) {
         resumeWithException(completion, error);
      }
   }

   public static void startCoroutineWithReceiver$default(Function2 function, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // Bit 4 of mask marks onCancellation as not supplied, so null is passed on; marker is
      // ignored.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineWithReceiver(function, receiver, completion, onCancellation);
   }

   // Rethrows any throwable without having to declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
