/*
 * Builds block-based flows: buildFlow through the channel-backed builder, blockFlow as a
 * LambdaFlow that calls the block directly.
 */
package flow;

import e1.SuspendFunction2;

abstract class FlowFactory {
   public static final Collector buildFlow(SuspendFunction2 block) {
      return new BlockFlowBuilder(block, null, 0, null, 14, null);
   }

   public static final Collector blockFlow(SuspendFunction2 block) {
      return new LambdaFlow(block);
   }
}
