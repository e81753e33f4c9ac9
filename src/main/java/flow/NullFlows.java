/*
 * Holds a discard operation that takes an emitter and does nothing with it.
 */
package flow;

abstract class NullFlows {
   public static final void discard(Emitter flow) {
   }
}
