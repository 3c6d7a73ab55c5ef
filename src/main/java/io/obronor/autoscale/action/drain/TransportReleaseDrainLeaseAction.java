/*
 * Releases a drain lease on the cluster-manager node. It passes the request's token to
 * DrainLeaseService.releaseLease and reports the boolean outcome as an acknowledgement. No node is
 * resolved and the supplied cluster state is not read, so the token alone identifies the lease.
 * Requests are refused while a global metadata-write block is present.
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
 * Transport handler for releasing a drain lease.
 */
public class TransportReleaseDrainLeaseAction
        extends TransportClusterManagerNodeAction<ReleaseDrainLeaseRequest, AcknowledgedResponse> {

    /**
     * The lease service is injected with the action. Releases go through it rather than through
     * DrainCoordinator.
     */
    private final DrainLeaseService leaseService;

    @Inject
    public TransportReleaseDrainLeaseAction(TransportService transportService,
                                            ClusterService clusterService,
                                            ThreadPool threadPool,
                                            ActionFilters actionFilters,
                                            IndexNameExpressionResolver indexNameExpressionResolver,
                                            DrainLeaseService leaseService) {
        super(ReleaseDrainLeaseAction.NAME, transportService, clusterService, threadPool,
                actionFilters, ReleaseDrainLeaseRequest::new, indexNameExpressionResolver);
        this.leaseService = leaseService;
    }

    /**
     * Returns the executor name "same". The operation body only forwards the token and adapts the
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
    protected void clusterManagerOperation(ReleaseDrainLeaseRequest request,
                                           ClusterState state,
                                           ActionListener<AcknowledgedResponse> listener) {

        // released=true or false maps directly to acknowledged=true or false, so a false result
        // still completes the request successfully. Only failures reported by releaseLease reach
        // onFailure, and they are passed through unchanged.
        leaseService.releaseLease(request.token(), new ActionListener<Boolean>() {
            @Override
            public void onResponse(Boolean released) {
                listener.onResponse(new AcknowledgedResponse(released));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    @Override
    protected ClusterBlockException checkBlock(ReleaseDrainLeaseRequest request,
                                               ClusterState state) {
        // Releasing a lease is checked only against global METADATA_WRITE blocks.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
