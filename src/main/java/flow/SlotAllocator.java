/*
 * Tracks one collector's slot: index is -1 while free, and allocation takes the next index from
 * the given slot.
 */
package flow;

import W0.Continuation;
import u1.AbstractSlotAllocator;

public final class SlotAllocator extends AbstractSlotAllocator {
   public long index = -1L;
   public Continuation continuation;

   @Override
   public boolean allocateImpl(Object slot) {
      return this.allocate((Slot)slot);
   }

   @Override
   public Continuation[] freeImpl(Object slot) {
      return this.release((Slot)slot);
   }

   /**
    * Fails when an index is already held, so the same allocator cannot take a slot twice.
    */
   public boolean allocate(Slot slot) {
      if (this.index >= 0L) {
         return false;
      } else {
         this.index = slot.nextIndex();
         return true;
      }
   }

   /**
    * Resets to free before clearing, then returns whatever continuations clearSlot gives back for
    * the old index.
    */
   public Continuation[] release(Slot slot) {
      long index = this.index;
      this.index = -1L;
      this.continuation = null;
      return slot.clearSlot(index);
   }
}
