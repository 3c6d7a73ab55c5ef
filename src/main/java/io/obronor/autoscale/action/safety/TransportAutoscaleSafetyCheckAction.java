/*
 * Answers safety-check requests on the cluster manager against the cluster state it holds. A
 * request's action string picks one branch, which resolves the named node or index from that state
 * and asks the safety service for a verdict. The verdict is wrapped in a response and returned
 * through the listener. Missing nodes or indices, unknown actions and any exception thrown along
 * the way are all reported through onFailure. The check is refused while a global metadata-read
 * block is in place.
 */
package io.obronor.autoscale.action.safety;

import io.obronor.autoscale.action.NodeResolver;
import io.obronor.autoscale.safety.AutoscaleSafetyService;
import io.obronor.autoscale.safety.SafetyVerdict;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeReadAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

/**
 * Transport action handler for {@link AutoscaleSafetyCheckAction}.
 *
 * <p>Runs on the cluster-manager node where cluster state is authoritative.
 * Delegates to {@link AutoscaleSafetyService} methods based on the requested action:
 * <ul>
 *   <li>{@code drain_node} &rarr; {@link AutoscaleSafetyService#canDrainNode}</li>
 *   <li>{@code reduce_replicas} &rarr; {@link AutoscaleSafetyService#canReduceReplicas}</li>
 *   <li>{@code close_index} &rarr; {@link AutoscaleSafetyService#canCloseIndex}</li>
 * </ul>
 */
public class TransportAutoscaleSafetyCheckAction
    extends TransportClusterManagerNodeReadAction<AutoscaleSafetyCheckRequest, AutoscaleSafetyCheckResponse> {

    private final AutoscaleSafetyService safetyService;

    /**
     * Hands the request reader to the superclass so incoming requests are deserialized with the
     * request's stream constructor.
     */
    @Inject
    public TransportAutoscaleSafetyCheckAction(
        TransportService transportService,
        ClusterService clusterService,
        ThreadPool threadPool,
        ActionFilters actionFilters,
        IndexNameExpressionResolver indexNameExpressionResolver,
        AutoscaleSafetyService safetyService
    ) {
        super(
            AutoscaleSafetyCheckAction.NAME,
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            AutoscaleSafetyCheckRequest::new,
            indexNameExpressionResolver
        );
        this.safetyService = safetyService;
    }

    /**
     * The "same" pool name asks for the operation to run without moving it to another thread pool.
     */
    protected String executor() {
        return "same";
    }

    @Override
    protected AutoscaleSafetyCheckResponse read(StreamInput in) throws IOException {
        return new AutoscaleSafetyCheckResponse(in);
    }

    @Override
    protected void clusterManagerOperation(
        AutoscaleSafetyCheckRequest request,
        ClusterState state,
        ActionListener<AutoscaleSafetyCheckResponse> listener
    ) {
        // Any exception from node resolution or the safety service goes to the listener instead of
        // escaping, so the caller always gets an answer.
        try {
            SafetyVerdict verdict;
            switch (request.action()) {
                case "drain_node" -> {
                    DiscoveryNode node = NodeResolver.byIdOrName(state.nodes(), request.nodeId());
                    // A null result means neither an ID nor a name matched; returning right away
                    // keeps the listener from also receiving onResponse.
                    if (node == null) {
                        listener.onFailure(new IllegalArgumentException("node [" + request.nodeId() + "] not found"));
                        return;
                    }
                    verdict = safetyService.canDrainNode(state, node);
                }
                case "reduce_replicas" -> {
                    // Looks up the index by the request's name in the current metadata; a null
                    // result means no such index.
                    IndexMetadata indexMeta = state.metadata().index(request.index());
                    if (indexMeta == null) {
                        listener.onFailure(new IllegalArgumentException("index [" + request.index() + "] not found"));
                        return;
                    }
                    // Passes the Index taken from metadata, not the raw request string.
                    verdict = safetyService.canReduceReplicas(
                        state, indexMeta.getIndex(), request.targetReplicas());
                }
                case "close_index" -> {
                    IndexMetadata indexMeta = state.metadata().index(request.index());
                    if (indexMeta == null) {
                        listener.onFailure(new IllegalArgumentException("index [" + request.index() + "] not found"));
                        return;
                    }
                    verdict = safetyService.canCloseIndex(state, indexMeta.getIndex());
                }
                // Values other than the three known actions are reported as a failure rather than
                // answered with a verdict.
                default -> {
                    listener.onFailure(
                        new IllegalArgumentException("unknown action [" + request.action() + "]"));
                    return;
                }
            }
            // Reached only when one of the three branches assigned a verdict.
            listener.onResponse(new AutoscaleSafetyCheckResponse(verdict));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    @Override
    protected ClusterBlockException checkBlock(AutoscaleSafetyCheckRequest request, ClusterState state) {
        // Returns null when no global METADATA_READ block exists, letting the operation proceed.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }
}
