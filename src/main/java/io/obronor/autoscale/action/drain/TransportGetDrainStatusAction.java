/*
 * Reports drain progress for a node on the cluster-manager node, reading only the cluster state
 * passed in. A node counts as draining only when its name appears in the transient setting
 * cluster.routing.allocation.exclude._name. Otherwise the request fails instead of returning an
 * idle status. For a draining node, DrainCoordinator.getProgress builds the status from the
 * request's identifier, the resolved node id, the state and the current wall-clock time. Any
 * exception thrown inside the try block is routed to the listener rather than escaping the
 * operation.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.action.NodeResolver;
import io.obronor.autoscale.safety.drain.DrainCoordinator;
import io.obronor.autoscale.safety.drain.DrainStatus;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeReadAction;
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

public class TransportGetDrainStatusAction extends TransportClusterManagerNodeReadAction<GetDrainStatusRequest, GetDrainStatusResponse> {

    private final DrainCoordinator drainCoordinator;

    @Inject
    public TransportGetDrainStatusAction(TransportService transportService,
                                         ClusterService clusterService,
                                         ThreadPool threadPool,
                                         ActionFilters actionFilters,
                                         IndexNameExpressionResolver indexNameExpressionResolver,
                                         DrainCoordinator drainCoordinator) {
        super(GetDrainStatusAction.NAME, transportService, clusterService, threadPool,
                actionFilters, GetDrainStatusRequest::new, indexNameExpressionResolver);
        this.drainCoordinator = drainCoordinator;
    }

    protected String executor() {
        return "same";
    }

    @Override
    protected GetDrainStatusResponse read(StreamInput in) throws IOException {
        return new GetDrainStatusResponse(in);
    }

    @Override
    protected void clusterManagerOperation(GetDrainStatusRequest request, ClusterState state,
                                           ActionListener<GetDrainStatusResponse> listener) {
        try {
            // Check allocation exclusions to determine if a drain is active
            String exclusions = state.metadata().transientSettings().get(
                    "cluster.routing.allocation.exclude._name", "");

            // Resolve node identifier: check if it's a node name or UUID
            String nodeId = request.nodeId();
            DiscoveryNode node = NodeResolver.byIdOrName(state.nodes(), nodeId);
            if (node == null) {
                listener.onFailure(new IllegalArgumentException("node [" + nodeId + "] not found"));
                return;
            }

            // Check if this node is in the exclusion list
            boolean isDraining = false;
            // The setting is split on commas and each entry is trimmed before matching. With
            // "data-1, data-2", a node named data-2 matches. The match against node.getName() is
            // exact and case-sensitive, so node ids listed in the setting never match.
            if (!exclusions.isEmpty()) {
                String[] excluded = exclusions.split(",");
                for (String exc : excluded) {
                    if (exc.trim().equals(node.getName())) {
                        isDraining = true;
                        break;
                    }
                }
            }

            // A false flag here covers both an empty exclusion list and a list that names only
            // other nodes.
            if (!isDraining) {
                listener.onFailure(new IllegalStateException("no active drain for node [" + nodeId + "]"));
                return;
            }

            // Get actual progress from coordinator; it looks the node up by id, so it gets the
            // resolved node's id whether the request named the node by id or by name.
            DrainStatus status = drainCoordinator.getProgress(
                    nodeId,  // Use as drainToken
                    node.getId(),
                    state,
                    System.currentTimeMillis()
            );

            listener.onResponse(new GetDrainStatusResponse(status));
        } catch (Exception e) {
            // Failures from settings access, resolution or getProgress reach the caller as a
            // failure response instead of propagating out of clusterManagerOperation.
            listener.onFailure(e);
        }
    }

    @Override
    protected ClusterBlockException checkBlock(GetDrainStatusRequest request, ClusterState state) {
        // This is a status read, so only a global METADATA_READ block rejects it. The drain and
        // cancel actions check at the write level instead.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }
}
