/*
 * Marks a Collector as a flow, with the same collect contract repeated.
 */
package flow;

import W0.Continuation;

public interface Flow extends Collector {
    @Override
    Object collect(Emitter emitter, Continuation continuation);
}
