/*
 * Answers an autoscale capacity query on the cluster manager by chaining three cluster-wide
 * fetches and then handing all gathered data to the capacity service. clusterManagerOperation
 * requests OS info for processor counts, gatherStatsAndEvaluate then requests node stats,
 * gatherTenantLoadAndEvaluate then requests per-node tenant load and sums it, and runEvaluation
 * evaluates one named policy or every stored policy. Each fetch starts only inside the previous
 * fetch's callback, so the steps run strictly in this order. Collected maps are passed forward as
 * arguments, not kept in fields. A failed fetch does not fail the request: its data becomes an
 * empty map and the chain continues.
 */
package io.obronor.autoscale.action.capacity;

import io.obronor.action.admin.cluster.node.tenantload.TenantLoadAction;
import io.obronor.action.admin.cluster.node.tenantload.TenantLoadNodeResponse;
import io.obronor.action.admin.cluster.node.tenantload.TenantLoadRequest;
import io.obronor.autoscale.capacity.AutoscaleCapacityService;
import io.obronor.autoscale.capacity.AutoscaleEvaluation;
import io.obronor.autoscale.policy.AutoscalePolicy;
import io.obronor.autoscale.policy.AutoscalePolicyService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.admin.cluster.node.info.NodeInfo;
import io.skylite.core.action.admin.cluster.node.info.NodesInfoAction;
import io.skylite.core.action.admin.cluster.node.info.NodesInfoRequest;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.action.admin.cluster.node.stats.NodesStatsAction;
import io.skylite.core.action.admin.cluster.node.stats.NodesStatsRequest;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeReadAction;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.ClusterInfoService;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.monitor.os.OsInfo;
import io.skylite.core.tasks.TenantLoad;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only cluster-manager action whose injected services are held in final fields and used by
 * the fetch chain below.
 */
public class TransportGetAutoscaleCapacityAction extends
    TransportClusterManagerNodeReadAction<GetAutoscaleCapacityRequest, GetAutoscaleCapacityResponse> {

    /**
     * Performs the actual evaluation in runEvaluation and receives every gathered map unchanged.
     */
    private final AutoscaleCapacityService capacityService;
    /**
     * Resolves a policy by name, or lists all of them, from the cluster state that
     * clusterManagerOperation received.
     */
    private final AutoscalePolicyService policyService;
    /**
     * Its cluster info is read in runEvaluation, after all three remote fetches have finished or
     * failed.
     */
    private final ClusterInfoService clusterInfoService;
    /**
     * Runs the node info, node stats and tenant load actions across the cluster.
     */
    private final Client client;

    @Inject
    public TransportGetAutoscaleCapacityAction(
        final TransportService transportService,
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ActionFilters actionFilters,
        final IndexNameExpressionResolver indexNameExpressionResolver,
        final AutoscaleCapacityService capacityService,
        final AutoscalePolicyService policyService,
        final ClusterInfoService clusterInfoService,
        final Client client
    ) {
        // Registers under GetAutoscaleCapacityAction.NAME and decodes incoming requests with
        // GetAutoscaleCapacityRequest's stream constructor.
        super(
            GetAutoscaleCapacityAction.NAME,
            transportService,
            clusterService,
            threadPool,
            actionFilters,
            GetAutoscaleCapacityRequest::new,
            indexNameExpressionResolver
        );
        this.capacityService = capacityService;
        this.policyService = policyService;
        this.clusterInfoService = clusterInfoService;
        this.client = client;
    }

    @Override
    protected String executor() {
        // Runs clusterManagerOperation on the receiving thread instead of a named pool; the method
        // itself only starts an asynchronous request.
        return "same";
    }

    @Override
    protected GetAutoscaleCapacityResponse read(StreamInput in) throws IOException {
        // Decodes the response from the stream when it arrives over the transport.
        return new GetAutoscaleCapacityResponse(in);
    }

    @Override
    protected void clusterManagerOperation(final GetAutoscaleCapacityRequest request,
                                    final ClusterState state,
                                    final ActionListener<GetAutoscaleCapacityResponse> listener) {
        // Step 1: Fetch node processor counts
        final NodesInfoRequest infoRequest = new NodesInfoRequest(new String[0]);
        // clear() drops the default metric set, so after the next line only the OS section is
        // requested, which is where allocated processor counts come from.
        infoRequest.clear();
        infoRequest.addMetric(NodesInfoRequest.Metric.OS.metricName());
        client.execute(NodesInfoAction.INSTANCE, infoRequest, ActionListener.wrap(
            infoResponse -> {
                // Keyed by node id in the order nodes appear in the response; nodes are missing
                // from this map when their OS section is absent, so consumers must handle absent
                // ids.
                final Map<String, Integer> nodeProcessors = new LinkedHashMap<>();
                for (NodeInfo ni : infoResponse.getNodes()) {
                    OsInfo os = ni.getInfo(OsInfo.class);
                    // Nodes without OS info are skipped rather than stored with a null count.
                    if (os != null) {
                        nodeProcessors.put(ni.getNode().getId(), os.getAllocatedProcessors());
                    }
                }
                // Step 2: Fetch node stats
                gatherStatsAndEvaluate(request, state, nodeProcessors, listener);
            },
            infoFailure -> {
                // Proceed without processor counts
                gatherStatsAndEvaluate(request, state, Map.of(), listener);
            }
        ));
    }

    /**
     * Second step: collects node stats keyed by node id and forwards them, together with the
     * processor map, to the tenant-load step.
     */
    private void gatherStatsAndEvaluate(final GetAutoscaleCapacityRequest request,
                                          final ClusterState state,
                                          final Map<String, Integer> nodeProcessors,
                                          final ActionListener<GetAutoscaleCapacityResponse> listener) {
        final NodesStatsRequest statsRequest = new NodesStatsRequest();
        // Same reason as for the info request: only thread pool, indexing pressure, OS and JVM
        // stats are gathered; the heap_pressure and cluster_manager deciders read the JVM stats.
        statsRequest.clear();
        statsRequest.addMetric(NodesStatsRequest.Metric.THREAD_POOL.metricName());
        statsRequest.addMetric(NodesStatsRequest.Metric.INDEXING_PRESSURE.metricName());
        statsRequest.addMetric(NodesStatsRequest.Metric.OS.metricName());
        statsRequest.addMetric(NodesStatsRequest.Metric.JVM.metricName());
        client.execute(
            NodesStatsAction.INSTANCE,
            statsRequest,
            ActionListener.wrap(
                statsResponse -> {
                    // Keyed by node id; a repeated id would keep the last entry. On failure an
                    // empty map is passed instead.
                    final Map<String, NodeStats> nodeStats = new LinkedHashMap<>();
                    for (NodeStats ns : statsResponse.getNodes()) {
                        nodeStats.put(ns.getNode().getId(), ns);
                    }
                    // Step 3: Fetch tenant load from all nodes
                    gatherTenantLoadAndEvaluate(request, state, nodeStats, nodeProcessors, listener);
                },
                statsFailure -> {
                    // Proceed without node stats
                    gatherTenantLoadAndEvaluate(request, state, Map.of(), nodeProcessors, listener);
                }
            )
        );
    }

    /**
     * Third step: gathers per-tenant load, rejection and pool rejection figures from each node,
     * sums them across nodes and passes the totals to runEvaluation.
     */
    private void gatherTenantLoadAndEvaluate(final GetAutoscaleCapacityRequest request,
                                              final ClusterState state,
                                              final Map<String, NodeStats> nodeStats,
                                              final Map<String, Integer> nodeProcessors,
                                              final ActionListener<GetAutoscaleCapacityResponse> listener) {
        final TenantLoadRequest loadRequest = new TenantLoadRequest(new String[0]);
        client.execute(TenantLoadAction.INSTANCE, loadRequest, ActionListener.wrap(
            loadResponse -> {
                // Sum tenant load across all nodes
                final Map<String, TenantLoad> summedLoad = new LinkedHashMap<>();
                // Rejection counts are summed per tenant with Long::sum; for example 3 on one node
                // and 4 on another give 7. Pool rejections below are summed the same way.
                final Map<String, Long> summedRejections = new LinkedHashMap<>();
                final Map<String, Long> summedPoolRejections = new LinkedHashMap<>();
                for (TenantLoadNodeResponse nodeResp : loadResponse.getNodes()) {
                    nodeResp.load().forEach((tenant, load) -> {
                        // A tenant seen on several nodes is combined field by field: cpu nanos 100
                        // and 250, memory 10 and 20, and tasks 1 and 2 become a TenantLoad of 350,
                        // 30 and 3. A tenant seen on one node keeps that node's object as is.
                        summedLoad.merge(tenant, load, (a, b) ->
                            new TenantLoad(a.cpuNanos() + b.cpuNanos(), a.memoryBytes() + b.memoryBytes(), a.tasks() + b.tasks()));
                    });
                    nodeResp.rejections().forEach((tenant, count) ->
                        summedRejections.merge(tenant, count, Long::sum));
                    nodeResp.poolRejections().forEach((tenant, count) ->
                        summedPoolRejections.merge(tenant, count, Long::sum));
                }
                // Tenants that no node reported are absent from the summed maps rather than
                // present with zero.
                runEvaluation(request, state, nodeStats, nodeProcessors, summedLoad, summedRejections, summedPoolRejections, listener);
            },
            loadFailure -> {
                // Proceed without tenant load data
                runEvaluation(request, state, nodeStats, nodeProcessors, Map.of(), Map.of(), Map.of(), listener);
            }
        ));
    }

    /**
     * Final step: evaluates with all gathered data. Any exception thrown during evaluation is
     * passed to listener.onFailure instead of escaping the callback.
     */
    private void runEvaluation(final GetAutoscaleCapacityRequest request,
                                final ClusterState state,
                                final Map<String, NodeStats> nodeStats,
                                final Map<String, Integer> nodeProcessors,
                                final Map<String, TenantLoad> tenantLoad,
                                final Map<String, Long> tenantRejections,
                                final Map<String, Long> tenantPoolRejections,
                                final ActionListener<GetAutoscaleCapacityResponse> listener) {
        try {
            final Map<String, AutoscaleEvaluation> evaluations;

            // A null policy name means every policy is evaluated; a named one yields a map with
            // just that entry.
            if (request.policyName() != null) {
                // Single policy evaluation
                final AutoscalePolicy policy = policyService.getPolicy(request.policyName(), state);
                // An unknown name fails the request with IllegalArgumentException, and no
                // evaluation runs.
                if (policy == null) {
                    listener.onFailure(new IllegalArgumentException("autoscale policy [" + request.policyName() + "] not found"));
                    return;
                }
                final AutoscaleEvaluation evaluation = capacityService.evaluate(
                    policy, state, clusterInfoService.getClusterInfo(), nodeStats, nodeProcessors,
                    tenantLoad, tenantRejections, tenantPoolRejections);
                // Keyed by the policy's own name() rather than by the requested string.
                evaluations = Map.of(policy.name(), evaluation);
            } else {
                // All policies evaluation
                final Map<String, AutoscalePolicy> policies = policyService.getAllPolicies(state);
                // Policies are passed as a list copy of the map's values, in that map's iteration
                // order.
                evaluations = capacityService.evaluateAll(
                    new ArrayList<>(policies.values()),
                    state, clusterInfoService.getClusterInfo(), nodeStats, nodeProcessors,
                    tenantLoad, tenantRejections, tenantPoolRejections);
            }

            listener.onResponse(new GetAutoscaleCapacityResponse(evaluations));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    @Override
    protected ClusterBlockException checkBlock(GetAutoscaleCapacityRequest request, ClusterState state) {
        // Refuses the request while a global METADATA_READ block is in place; index-level blocks
        // are not consulted.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_READ);
    }
}
