/*
 * Declares the suspend-style collect call that receives values through an emitter.
 */
package flow;

import W0.Continuation;

public interface Collector {
    Object collect(Emitter emitter, Continuation continuation);
}
