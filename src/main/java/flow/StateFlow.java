/*
 * A flow that also exposes its current value without collecting.
 */
package flow;

public interface StateFlow extends Flow {
	Object getValue();
}
