/*
 * Exposes a shared flow through the Flow type only, so tryEmit is out of reach; collect is
 * forwarded to the wrapped source and fusion requests go to FusionHelper.
 */
package flow;

import W0.Continuation;
import W0.CoroutineContext;
import q1.FlowOwner;
import s1.BufferOverflow;
import u1.Fusible;

final class FusableFlow implements Flow, Collector, Fusible {
   private final FlowOwner owner;
   /**
    * The wrapped flow; every collect is passed to it unchanged.
    */
   private final Flow source;

   public FusableFlow(Flow source, FlowOwner owner) {
      this.owner = owner;
      this.source = source;
   }

   @Override
   public Collector fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      return FusionHelper.fuseImpl(this, context, capacity, onBufferOverflow);
   }

   @Override
   public Object collect(Emitter emitter, Continuation continuation) {
      return source.collect(emitter, continuation);
   }
}
