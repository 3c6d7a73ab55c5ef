// Part of the stand-in node: the host's own actions, answered from the cluster description and the state.
package io.obronor.server;

import io.obronor.action.admin.cluster.node.tenantload.TenantLoadAction;
import io.obronor.action.admin.cluster.node.tenantload.TenantLoadNodeResponse;
import io.obronor.action.admin.cluster.node.tenantload.TenantLoadRequest;
import io.obronor.action.admin.cluster.node.tenantload.TenantLoadResponse;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.admin.cluster.node.info.NodeInfo;
import io.skylite.core.action.admin.cluster.node.info.NodesInfoAction;
import io.skylite.core.action.admin.cluster.node.info.NodesInfoRequest;
import io.skylite.core.action.admin.cluster.node.info.NodesInfoResponse;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.action.admin.cluster.node.stats.NodesStatsAction;
import io.skylite.core.action.admin.cluster.node.stats.NodesStatsRequest;
import io.skylite.core.action.admin.cluster.node.stats.NodesStatsResponse;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsAction;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsRequest;
import io.skylite.core.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateUpdateTask;
import io.skylite.core.monitor.os.OsInfo;
import io.skylite.core.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class HostActions {

    private HostActions() {}

    static Map<ActionType<?>, TransportAction<?, ?>> all(ClusterDescription description, ClusterService clusterService) {
        return Map.of(
            NodesInfoAction.INSTANCE, new TransportAction<NodesInfoRequest, NodesInfoResponse>(NodesInfoAction.INSTANCE.name()) {
                @Override
                public void execute(NodesInfoRequest request, ActionListener<NodesInfoResponse> listener) {
                    List<NodeInfo> infos = new ArrayList<>();
                    for (ClusterDescription.NodeEntry entry : selected(description, request.nodesIds())) {
                        List<Object> parts = new ArrayList<>();
                        if (request.requestedMetrics().contains(NodesInfoRequest.Metric.OS.metricName())
                            && entry.raw().get("processors") instanceof Number processors) {
                            parts.add(new OsInfo(processors.intValue()));
                        }
                        infos.add(new NodeInfo(entry.node(), parts));
                    }
                    listener.onResponse(new NodesInfoResponse(infos));
                }
            },
            NodesStatsAction.INSTANCE, new TransportAction<NodesStatsRequest, NodesStatsResponse>(NodesStatsAction.INSTANCE.name()) {
                @Override
                public void execute(NodesStatsRequest request, ActionListener<NodesStatsResponse> listener) {
                    List<NodeStats> stats = new ArrayList<>();
                    for (ClusterDescription.NodeEntry entry : description.nodes) {
                        stats.add(ClusterDescription.stats(entry, request.requestedMetrics()));
                    }
                    listener.onResponse(new NodesStatsResponse(stats));
                }
            },
            TenantLoadAction.INSTANCE, new TransportAction<TenantLoadRequest, TenantLoadResponse>(TenantLoadAction.INSTANCE.name()) {
                @Override
                public void execute(TenantLoadRequest request, ActionListener<TenantLoadResponse> listener) {
                    List<TenantLoadNodeResponse> nodes = new ArrayList<>();
                    for (ClusterDescription.NodeEntry entry : selected(description, request.nodeIds())) {
                        nodes.add(ClusterDescription.tenantLoad(entry));
                    }
                    listener.onResponse(new TenantLoadResponse(nodes));
                }
            },
            ClusterUpdateSettingsAction.INSTANCE, new TransportAction<ClusterUpdateSettingsRequest, ClusterUpdateSettingsResponse>(ClusterUpdateSettingsAction.INSTANCE.name()) {
                @Override
                public void execute(ClusterUpdateSettingsRequest request, ActionListener<ClusterUpdateSettingsResponse> listener) {
                    // Merges any keys without validation, whereas a real settings update rejects
                    // unknown or invalid settings.
                    clusterService.submitStateUpdateTask("cluster_update_settings", new ClusterStateUpdateTask() {
                        @Override
                        public ClusterState execute(ClusterState currentState) {
                            Metadata current = currentState.metadata();
                            Metadata.Builder metadata = Metadata.builder(current)
                                .transientSettings(Settings.builder().put(current.transientSettings())
                                    .put(request.transientSettings()).build())
                                .persistentSettings(Settings.builder().put(current.persistentSettings())
                                    .put(request.persistentSettings()).build());
                            return ClusterState.builder(currentState).metadata(metadata).build();
                        }

                        @Override
                        public void onFailure(String source, Exception e) {
                            listener.onFailure(e);
                        }

                        @Override
                        public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                            listener.onResponse(new ClusterUpdateSettingsResponse(true));
                        }
                    });
                }
            }
        );
    }

    /** The described nodes with the given ids; no ids means all of them. */
    private static List<ClusterDescription.NodeEntry> selected(ClusterDescription description, String[] nodeIds) {
        if (nodeIds == null || nodeIds.length == 0) {
            return description.nodes;
        }
        List<String> ids = Arrays.asList(nodeIds);
        return description.nodes.stream().filter(e -> ids.contains(e.node().getId())).toList();
    }
}
