// Stand-in for the host server's class: validate, check blocks, then run on the cluster manager's state.
package io.skylite.core.action.support.clustermanager;

import io.skylite.common.action.ActionListener;
import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.clustermanager.ClusterManagerNodeRequest;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

public abstract class TransportClusterManagerNodeAction<Request extends ClusterManagerNodeRequest<Request>, Response extends ActionResponse>
    extends TransportAction<Request, Response> {

    protected final ClusterService clusterService;

    protected TransportClusterManagerNodeAction(String actionName, TransportService transportService, ClusterService clusterService,
                                                ThreadPool threadPool, ActionFilters actionFilters,
                                                Writeable.Reader<Request> requestReader,
                                                IndexNameExpressionResolver indexNameExpressionResolver) {
        super(actionName);
        this.clusterService = clusterService;
    }

    protected abstract String executor();

    protected abstract Response read(StreamInput in) throws IOException;

    protected abstract void clusterManagerOperation(Request request, ClusterState state, ActionListener<Response> listener)
        throws Exception;

    protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

    @Override
    public void execute(Request request, ActionListener<Response> listener) {
        try {
            ActionRequestValidationException validation = request.validate();
            if (validation != null) {
                listener.onFailure(validation);
                return;
            }
            ClusterState state = clusterService.state();
            ClusterBlockException blocked = checkBlock(request, state);
            if (blocked != null) {
                listener.onFailure(blocked);
                return;
            }
            clusterManagerOperation(request, state, listener);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }
}
