/*
 * Wraps mutable shared and state flows so callers only see their read-side types.
 */
package flow;

abstract class FlowWrappers {
   public static final Flow wrapShared(FlowSink flow) {
      return new FusableFlow(flow, null);
   }

   public static final StateFlow wrapState(MutableStateFlow flow) {
      return new FusableStateFlow(flow, null);
   }
}
