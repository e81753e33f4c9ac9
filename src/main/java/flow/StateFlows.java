/*
 * Creates mutable state flows and decides when a state flow can serve as its own fused form.
 */
package flow;

import s1.BufferOverflow;
import u1.NullValue;
import v1.Symbol;
import W0.CoroutineContext;

public abstract class StateFlows {
	private static final Symbol none = new Symbol("NONE");
	private static final Symbol pending = new Symbol("PENDING");

	public static final MutableStateFlow mutableStateFlow(Object initialValue) {
		// Null is stored as the NullValue.NULL marker, so the flow never holds a raw null.
		return new MutableStateFlowImpl(initialValue == null ? NullValue.NULL : initialValue);
	}

	public static final Symbol getNone() {
		return none;
	}

	public static final Symbol getPending() {
		return pending;
	}

	public static final Collector fuse(final StateFlow $this$fuse, final CoroutineContext context, final int capacity, final BufferOverflow onBufferOverflow) {
		// Capacity 0, 1 or -2 with DROP_OLDEST returns the flow unchanged; capacity 2, or any
		// other overflow policy, goes to FusionHelper.
		return (capacity >= 0 && capacity < 2 || capacity == -2) && onBufferOverflow == BufferOverflow.DROP_OLDEST ? $this$fuse : FusionHelper.fuseImpl($this$fuse, context, capacity, onBufferOverflow);
	}
}
