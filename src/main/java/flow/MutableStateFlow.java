/*
 * A state flow whose current value can be read and replaced, and which can also be emitted into.
 */
package flow;

public interface MutableStateFlow extends StateFlow, FlowSink {
	@Override
	Object getValue();

	void setValue(final Object value);
}
