/*
 * Exposes a mutable state flow as a read-only StateFlow: collect and getValue are forwarded to the
 * source, and fusion goes through StateFlows.fuse, which can return this wrapper itself.
 */
package flow;

import W0.Continuation;
import W0.CoroutineContext;
import q1.FlowOwner;
import s1.BufferOverflow;
import u1.Fusible;

final class FusableStateFlow implements StateFlow, Collector, Fusible {
   private final FlowOwner owner;
   private final StateFlow source;

   public FusableStateFlow(StateFlow source, FlowOwner owner) {
      this.owner = owner;
      this.source = source;
   }

   @Override
   public Collector fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
      return StateFlows.fuse(this, context, capacity, onBufferOverflow);
   }

   @Override
   public Object collect(Emitter emitter, Continuation continuation) {
      return source.collect(emitter, continuation);
   }

   @Override
   public Object getValue() {
      return source.getValue();
   }
}
