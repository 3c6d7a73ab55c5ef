/*
 * Runs drain lease acquisition on the cluster manager. The request's node ids, ttl and holder go
 * to DrainLeaseService, and the token it reports back is wrapped in an AcquireDrainLeaseResponse.
 * Failures from the service pass straight through to the caller's listener. The action is refused
 * while a global metadata write block is present.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.safety.drain.DrainLeaseService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

public class TransportAcquireDrainLeaseAction extends
        TransportClusterManagerNodeAction<AcquireDrainLeaseRequest, AcquireDrainLeaseResponse> {

    /**
     * Performs the lease logic; this class only adapts its String token callback to the response
     * type.
     */
    private final DrainLeaseService leaseService;

    @Inject
    public TransportAcquireDrainLeaseAction(
            final TransportService transportService,
            final ClusterService clusterService,
            final ThreadPool threadPool,
            final ActionFilters actionFilters,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final DrainLeaseService leaseService) {
        super(
            AcquireDrainLeaseAction.NAME,
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            AcquireDrainLeaseRequest::new,
            indexNameExpressionResolver);
        this.leaseService = leaseService;
    }

    @Override
    protected String executor() {
        // Runs on the receiving thread; the operation only forwards to the asynchronous lease
        // service.
        return "same";
    }

    @Override
    protected AcquireDrainLeaseResponse read(final StreamInput in) throws IOException {
        return new AcquireDrainLeaseResponse(in);
    }

    @Override
    protected void clusterManagerOperation(final AcquireDrainLeaseRequest request,
                                            final ClusterState state,
                                            final ActionListener<AcquireDrainLeaseResponse> listener) {
        // Values are forwarded exactly as the request carries them, including a possibly null
        // holder.
        leaseService.acquireLease(
            request.nodeIds(),
            request.ttlMillis(),
            request.holder(),
            new ActionListener<>() {
                @Override
                public void onResponse(final String token) {
                    // Each token the service reports is wrapped in its own response object.
                    listener.onResponse(new AcquireDrainLeaseResponse(token));
                }

                @Override
                public void onFailure(final Exception e) {
                    listener.onFailure(e);
                }
            }
        );
    }

    @Override
    protected ClusterBlockException checkBlock(final AcquireDrainLeaseRequest request,
                                                final ClusterState state) {
        // Uses the METADATA_WRITE level, unlike the capacity action which checks METADATA_READ.
        // Only global blocks are consulted.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
