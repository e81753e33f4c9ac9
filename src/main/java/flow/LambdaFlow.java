/*
 * Flow whose collection runs the stored suspend block with the collector's emitter as its
 * receiver, with no channel in between.
 */
package flow;

import R0.Unit;
import W0.Continuation;
import X0.CoroutineIntrinsics;
import e1.SuspendFunction2;

final class LambdaFlow extends AbstractFlow {
   private final SuspendFunction2 block;

   public LambdaFlow(SuspendFunction2 block) {
      this.block = block;
   }

   @Override
   public Object collectSafely(Emitter emitter, Continuation cont) {
      Object result = this.block.invoke(emitter, cont);
      // The suspended marker is passed through; any other result counts as finished and becomes
      // Unit.
      return result == CoroutineIntrinsics.getCoroutineSuspended() ? result : Unit.INSTANCE;
   }
}
