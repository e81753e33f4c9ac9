/*
 * Declares the suspend-style call that pushes one value toward a collector.
 */
package flow;

import W0.Continuation;

public interface Emitter {
    Object emit(Object value, Continuation continuation);
}
