/*
 * Runs a delete-policy request on the cluster manager node. It hands the requested name to
 * AutoscalePolicyService and turns the Boolean the service reports into an AcknowledgedResponse.
 * Service failures reach the caller's listener unchanged, and checkBlock reports any global
 * metadata-write block.
 */
package io.obronor.autoscale.action.policy;

import io.obronor.autoscale.policy.AutoscalePolicyService;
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

public class TransportDeleteAutoscalePolicyAction
        extends TransportClusterManagerNodeAction<DeleteAutoscalePolicyRequest, AcknowledgedResponse> {

    /**
     * Receives the delete call and is supplied by injection together with the transport services.
     */
    private final AutoscalePolicyService policyService;

    @Inject
    public TransportDeleteAutoscalePolicyAction(
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            AutoscalePolicyService policyService
    ) {
        // Registers under DeleteAutoscalePolicyAction.NAME, with DeleteAutoscalePolicyRequest::new
        // as the reader for incoming requests.
        super(
                DeleteAutoscalePolicyAction.NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                DeleteAutoscalePolicyRequest::new,
                indexNameExpressionResolver
        );
        this.policyService = policyService;
    }

    @Override
    protected String executor() {
        // Uses the "same" executor name because the operation only hands the name to the service
        // together with a callback.
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(
            DeleteAutoscalePolicyRequest request,
            ClusterState state,
            ActionListener<AcknowledgedResponse> listener
    ) {
        // The Boolean from the service becomes the acknowledged flag as is. Nothing is sent to the
        // listener until the service calls back.
        policyService.deletePolicy(request.name(), new ActionListener<Boolean>() {
            @Override
            public void onResponse(Boolean acknowledged) {
                listener.onResponse(new AcknowledgedResponse(acknowledged));
            }

            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        });
    }

    @Override
    protected ClusterBlockException checkBlock(DeleteAutoscalePolicyRequest request, ClusterState state) {
        // Only global blocks are checked, at metadata-write level, because the request names a
        // policy and not an index.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
