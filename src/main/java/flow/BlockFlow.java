/*
 * Channel-backed flow whose producer runs a stored suspend block, handing the block the producer
 * scope so it can send values into the channel; toString shows the block ahead of the channel
 * settings.
 */
package flow;

import R0.Unit;
import W0.Continuation;
import W0.CoroutineContext;
import X0.CoroutineIntrinsics;
import e1.SuspendFunction2;
import s1.BufferOverflow;
import s1.ProducerScope;
import u1.ChannelFlow;

abstract class BlockFlow extends ChannelFlow {
   private final SuspendFunction2 block;

   public BlockFlow(SuspendFunction2 block, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      super(context, capacity, onBufferOverflow);
      this.block = block;
   }

   @Override
   protected Object collectTo(ProducerScope scope, Continuation cont) {
      Object result = this.block.invoke(scope, cont);
      // The suspended marker is passed up so the caller suspends; any other result means the block
      // finished and is reported as Unit.
      return result == CoroutineIntrinsics.getCoroutineSuspended() ? result : Unit.INSTANCE;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder("block[");
      builder.append(this.block);
      builder.append("] -> ");
      builder.append(super.toString());
      return builder.toString();
   }
}
