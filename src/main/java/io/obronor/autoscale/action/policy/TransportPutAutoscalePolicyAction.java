/*
 * Stores an autoscale policy on the cluster manager node. It passes the request's policy to
 * AutoscalePolicyService and turns the Boolean the service reports into an AcknowledgedResponse.
 * Service failures reach the caller's listener unchanged, and checkBlock reports any global
 * metadata-write block from the given state.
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

public class TransportPutAutoscalePolicyAction
        extends TransportClusterManagerNodeAction<PutAutoscalePolicyRequest, AcknowledgedResponse> {

    /**
     * Receives the put call and is injected together with the transport services.
     */
    private final AutoscalePolicyService policyService;

    @Inject
    public TransportPutAutoscalePolicyAction(
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            AutoscalePolicyService policyService
    ) {
        // Registers under PutAutoscalePolicyAction.NAME, with PutAutoscalePolicyRequest's stream
        // constructor reading incoming requests: parent fields first, then the policy.
        super(
                PutAutoscalePolicyAction.NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                PutAutoscalePolicyRequest::new,
                indexNameExpressionResolver
        );
        this.policyService = policyService;
    }

    @Override
    protected String executor() {
        // Uses the "same" executor name because the operation only hands the policy to the service
        // with a callback.
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        // Decodes the reply with AcknowledgedResponse's stream constructor, the same reader the
        // action type registers.
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(
            PutAutoscalePolicyRequest request,
            ClusterState state,
            ActionListener<AcknowledgedResponse> listener
    ) {
        // The listener completes only when the service calls back. The true or false value from
        // the service is passed on as the acknowledged flag.
        policyService.putPolicy(request.policy(), new ActionListener<Boolean>() {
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
    protected ClusterBlockException checkBlock(PutAutoscalePolicyRequest request, ClusterState state) {
        // Checks global blocks at metadata-write level, the same level the delete action uses,
        // because the request names no index.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
