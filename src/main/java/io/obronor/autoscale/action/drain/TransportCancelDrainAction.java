/*
 * Handles a cancel-drain request on the cluster-manager node. It resolves the requested node by id
 * or name from the cluster state it is given, passes the node and that state to
 * DrainCoordinator.cancelDrain, and turns the coordinator's boolean result into an
 * acknowledgement. An unknown node fails the listener before the coordinator is called. The
 * request is refused while a global metadata-write block is present.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.action.NodeResolver;
import io.obronor.autoscale.safety.drain.DrainCoordinator;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;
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

public class TransportCancelDrainAction extends TransportClusterManagerNodeAction<CancelDrainRequest, AcknowledgedResponse> {

    private final DrainCoordinator drainCoordinator;

    @Inject
    public TransportCancelDrainAction(TransportService transportService,
                                      ClusterService clusterService,
                                      ThreadPool threadPool,
                                      ActionFilters actionFilters,
                                      IndexNameExpressionResolver indexNameExpressionResolver,
                                      DrainCoordinator drainCoordinator) {
        super(CancelDrainAction.NAME, transportService, clusterService, threadPool,
                actionFilters, CancelDrainRequest::new, indexNameExpressionResolver);
        this.drainCoordinator = drainCoordinator;
    }

    /**
     * Returns the executor name "same". The operation body only resolves a node and hands off to
     * the coordinator's callback.
     */
    protected String executor() {
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(CancelDrainRequest request, ClusterState state,
                                           ActionListener<AcknowledgedResponse> listener) {
        // NodeResolver accepts either kind of identifier, so callers may pass a node id or a node
        // name. A null result means neither matched any node in this state.
        DiscoveryNode node = NodeResolver.byIdOrName(state.nodes(), request.nodeId());
        if (node == null) {
            listener.onFailure(new IllegalArgumentException("node [" + request.nodeId() + "] not found"));
            return;
        }

        // A false result from the coordinator still completes normally, as an unacknowledged
        // response. Only a failure reported by the coordinator reaches onFailure.
        drainCoordinator.cancelDrain(node, state, ActionListener.wrap(
                cancelled -> listener.onResponse(new AcknowledgedResponse(cancelled)),
                listener::onFailure));
    }

    @Override
    protected ClusterBlockException checkBlock(CancelDrainRequest request, ClusterState state) {
        // Only cluster-wide blocks at METADATA_WRITE level are checked here. Index-level blocks
        // play no part.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
