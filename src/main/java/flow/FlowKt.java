/*
 * Public entry points that forward each call to a package helper: wrapping shared and state flows
 * as read-only views, building flows from suspend blocks, making a collector safe, emitting a
 * whole channel, and moving collection onto another context.
 */
package flow;

import W0.Continuation;
import W0.CoroutineContext;
import e1.SuspendFunction2;
import s1.ReceiveChannel;

public abstract class FlowKt {
	public static final Flow asFlow(final FlowSink $this$asSharedFlow) {
		return FlowWrappers.wrapShared($this$asSharedFlow);
	}

	public static final StateFlow asStateFlow(final MutableStateFlow $this$asStateFlow) {
		return FlowWrappers.wrapState($this$asStateFlow);
	}

	public static final Collector flow(final SuspendFunction2 block) {
		return FlowFactory.buildFlow(block);
	}

	public static final Collector wrapFlow(Collector flow) {
		return FlowSafety.makeSafe(flow);
	}

	public static final Object emitAll(final Emitter $this$emitAll, final ReceiveChannel source, final Continuation continuation) {
		return EmitAllHelper.emitAllImpl($this$emitAll, source, continuation);
	}

	/**
	 * Does nothing, because NullFlows.discard has an empty body.
	 */
	public static final void discard(final Emitter $this$discard) {
		NullFlows.discard($this$discard);
	}

	/**
	 * Unlike flow, this skips the channel builder and runs the block straight against the emitter.
	 */
	public static final Collector unsafeFlow(final SuspendFunction2 block) {
		return FlowFactory.blockFlow(block);
	}

	public static final Collector flowOn(final Collector $this$flowOn, final CoroutineContext context) {
		return FlowOnHelper.flowOnImpl($this$flowOn, context);
	}
}
