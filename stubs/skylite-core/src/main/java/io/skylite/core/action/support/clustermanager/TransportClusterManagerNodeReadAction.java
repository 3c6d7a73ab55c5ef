// Stand-in for the host server's class: a cluster-manager action that only reads the state.
package io.skylite.core.action.support.clustermanager;

import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.clustermanager.ClusterManagerNodeReadRequest;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

public abstract class TransportClusterManagerNodeReadAction<Request extends ClusterManagerNodeReadRequest<Request>,
    Response extends ActionResponse> extends TransportClusterManagerNodeAction<Request, Response> {

    protected TransportClusterManagerNodeReadAction(String actionName, TransportService transportService,
                                                    ClusterService clusterService, ThreadPool threadPool,
                                                    ActionFilters actionFilters, Writeable.Reader<Request> requestReader,
                                                    IndexNameExpressionResolver indexNameExpressionResolver) {
        super(actionName, transportService, clusterService, threadPool, actionFilters, requestReader, indexNameExpressionResolver);
    }
}
