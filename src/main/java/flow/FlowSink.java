/*
 * A flow that can also be emitted into, with a non-suspending tryEmit that reports success as a
 * boolean.
 */
package flow;

public interface FlowSink extends Flow, Emitter {
	boolean tryEmit(final Object value);
}
