/*
 * Answers get-policy requests on the cluster manager node from the cluster state it is given, with
 * no asynchronous step. With a name, it looks up that one policy through AutoscalePolicyService
 * and fails with ResourceNotFoundException when the policy is absent. Without a name, it returns
 * every policy the service reports. Requests are refused when a global metadata-read block is
 * present.
 */
package io.obronor.autoscale.action.policy;

import io.obronor.autoscale.policy.AutoscalePolicy;
import io.obronor.autoscale.policy.AutoscalePolicyService;
import io.skylite.ResourceNotFoundException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeReadAction;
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
import java.util.Map;

public class TransportGetAutoscalePolicyAction
        extends TransportClusterManagerNodeReadAction<GetAutoscalePolicyRequest, GetAutoscalePolicyResponse> {

    /**
     * Queried with the ClusterState handed to each operation, and injected together with the
     * transport services.
     */
    private final AutoscalePolicyService policyService;

    @Inject
    public TransportGetAutoscalePolicyAction(
            TransportService transportService,
            ClusterService clusterService,
            ThreadPool threadPool,
            ActionFilters actionFilters,
            IndexNameExpressionResolver indexNameExpressionResolver,
            AutoscalePolicyService policyService
    ) {
        super(
                GetAutoscalePolicyAction.NAME,
                transportService,
                clusterService,
                threadPool,
                actionFilters,
                GetAutoscalePolicyRequest::new,
                indexNameExpressionResolver
        );
        this.policyService = policyService;
    }

    @Override
    protected String executor() {
        // Returns the "same" executor name, since the lookup is a synchronous read of the supplied
        // state.
        return "same";
    }

    @Override
    protected GetAutoscalePolicyResponse read(StreamInput in) throws IOException {
        return new GetAutoscalePolicyResponse(in);
    }

    @Override
    protected void clusterManagerOperation(
            GetAutoscalePolicyRequest request,
            ClusterState state,
            ActionListener<GetAutoscalePolicyResponse> listener
    ) {
        // A null name means all policies. Any non-null name, including an empty one, goes to a
        // single lookup.
        if (request.name() != null) {
            AutoscalePolicy policy = policyService.getPolicy(request.name(), state);
            if (policy == null) {
                listener.onFailure(new ResourceNotFoundException(
                        "autoscale policy [" + request.name() + "] not found"));
            } else {
                // Map.of builds an immutable one-entry map, so a hit on policy "p1" renders as
                // {"policies":{"p1":...}}.
                listener.onResponse(new GetAutoscalePolicyResponse(Map.of(policy.name(), policy)));
            }
        } else {
            listener.onResponse(new GetAutoscalePolicyResponse(policyService.getAllPolicies(state)));
        }
    }

    @Override
    protected ClusterBlockException checkBlock(GetAutoscalePolicyRequest request, ClusterState state) {
        // Reads need only the metadata-read level, so a block set only at write level does not
        // stop this request.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }
}
