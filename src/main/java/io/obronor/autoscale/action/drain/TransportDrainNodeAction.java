/*
 * Starts draining a node from the cluster-manager node, gated by the autoscale safety service.
 * Control goes through node resolution, then a safety verdict on the given state, then a
 * relocation plan built from that same state, and finally DrainCoordinator.startDrain. The token
 * startDrain returns is combined with the plan figures into the response. Each early exit ends the
 * request through listener.onFailure, so the coordinator is asked to start only once the node
 * exists and the verdict is neither Unsafe nor Wait.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.action.NodeResolver;
import io.obronor.autoscale.safety.AutoscaleSafetyService;
import io.obronor.autoscale.safety.SafetyVerdict;
import io.obronor.autoscale.safety.drain.DrainCoordinator;
import io.obronor.autoscale.safety.drain.RelocationPlan;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

/**
 * Transport action for draining a node. Runs autoscale safety checks first,
 * then delegates to DrainCoordinator to start the drain.
 */
public class TransportDrainNodeAction extends TransportClusterManagerNodeAction<DrainNodeRequest, DrainNodeResponse> {

    private final AutoscaleSafetyService safetyService;
    private final DrainCoordinator drainCoordinator;

    @Inject
    public TransportDrainNodeAction(TransportService transportService,
                                    ClusterService clusterService,
                                    ThreadPool threadPool,
                                    ActionFilters actionFilters,
                                    IndexNameExpressionResolver indexNameExpressionResolver,
                                    AutoscaleSafetyService safetyService,
                                    DrainCoordinator drainCoordinator) {
        super(DrainNodeAction.NAME, transportService, clusterService, threadPool,
                actionFilters, DrainNodeRequest::new, indexNameExpressionResolver);
        this.safetyService = safetyService;
        this.drainCoordinator = drainCoordinator;
    }

    /**
     * Returns the executor name "same". The work here is a verdict check, plan construction and an
     * asynchronous hand-off to the coordinator.
     */
    protected String executor() {
        return "same";
    }

    @Override
    protected DrainNodeResponse read(StreamInput in) throws IOException {
        return new DrainNodeResponse(in);
    }

    @Override
    protected void clusterManagerOperation(DrainNodeRequest request, ClusterState state,
                                           ActionListener<DrainNodeResponse> listener) {
        // Resolve node
        DiscoveryNode node = NodeResolver.byIdOrName(state.nodes(), request.nodeId());
        if (node == null) {
            listener.onFailure(new IllegalArgumentException("node [" + request.nodeId() + "] not found"));
            return;
        }

        // The verdict is computed from the state snapshot passed in, not re-read, so it judges the
        // same node set the identifier was resolved against.
        SafetyVerdict verdict = safetyService.canDrainNode(state, node);

        // Unsafe and Wait both fail the request. Any other verdict falls through and the drain
        // proceeds.
        if (verdict instanceof SafetyVerdict.Unsafe unsafe) {
            listener.onFailure(new IllegalStateException("Drain blocked: " + unsafe.reason()));
            return;
        }

        // The retry hint is only reported in the message, for example "Drain deferred: <reason>
        // (retry after <retryAfter>)". Nothing here schedules a retry.
        if (verdict instanceof SafetyVerdict.Wait wait) {
            listener.onFailure(new IllegalStateException(
                    "Drain deferred: " + wait.reason() + " (retry after " + wait.retryAfter() + ")"));
            return;
        }

        // Build relocation plan for the response metadata
        RelocationPlan plan = drainCoordinator.buildRelocationPlan(node, state);

        // The response pairs the coordinator's token with the node's name rather than its id. It
        // also carries the plan's total shard count and its estimated duration rendered through
        // toString.
        drainCoordinator.startDrain(node, state, ActionListener.wrap(
                drainToken -> listener.onResponse(new DrainNodeResponse(
                        drainToken,
                        node.getName(),
                        plan.totalShards(),
                        plan.estimatedDuration().toString()
                )),
                listener::onFailure
        ));
    }

    @Override
    protected ClusterBlockException checkBlock(DrainNodeRequest request, ClusterState state) {
        // Starting a drain is checked only against global METADATA_WRITE blocks, like the cancel
        // action.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
