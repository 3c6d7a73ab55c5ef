/*
 * Renews a drain lease on the cluster-manager node. It forwards the request's token and ttlMillis
 * to DrainLeaseService.renewLease and turns the boolean answer into an acknowledgement. No node
 * lookup or cluster-state read happens here. The TTL is passed on without a range check, so any
 * limit on it is left to renewLease. Requests are refused while a global metadata-write block is
 * present.
 */
package io.obronor.autoscale.action.drain;

import io.obronor.autoscale.safety.drain.DrainLeaseService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;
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

/**
 * Transport handler for renewing a drain lease.
 */
public class TransportRenewDrainLeaseAction
        extends TransportClusterManagerNodeAction<RenewDrainLeaseRequest, AcknowledgedResponse> {

    /**
     * The lease service is injected with the action and shared with the release handler's type of
     * dependency.
     */
    private final DrainLeaseService leaseService;

    @Inject
    public TransportRenewDrainLeaseAction(TransportService transportService,
                                          ClusterService clusterService,
                                          ThreadPool threadPool,
                                          ActionFilters actionFilters,
                                          IndexNameExpressionResolver indexNameExpressionResolver,
                                          DrainLeaseService leaseService) {
        super(RenewDrainLeaseAction.NAME, transportService, clusterService, threadPool,
                actionFilters, RenewDrainLeaseRequest::new, indexNameExpressionResolver);
        this.leaseService = leaseService;
    }

    /**
     * Returns the executor name "same". The body only forwards to the lease service and adapts its
     * callback.
     */
    protected String executor() {
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(RenewDrainLeaseRequest request,
                                           ClusterState state,
                                           ActionListener<AcknowledgedResponse> listener) {

        // renewed=false produces a successful response with acknowledged=false, so callers must
        // check the flag to know whether the lease was extended. Failures reported by renewLease
        // reach the caller unchanged.
        leaseService.renewLease(request.token(), request.ttlMillis(), new ActionListener<Boolean>() {
            @Override
            public void onResponse(Boolean renewed) {
                listener.onResponse(new AcknowledgedResponse(renewed));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    @Override
    protected ClusterBlockException checkBlock(RenewDrainLeaseRequest request,
                                               ClusterState state) {
        // Renewal is checked only against global METADATA_WRITE blocks, matching the release
        // action.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
