// Part of the stand-in node: reads the cluster description file into a cluster state and per-node data.
package io.obronor.server;

import io.obronor.action.admin.cluster.node.tenantload.TenantLoadNodeResponse;
import io.skylite.core.action.admin.cluster.node.stats.NodeStats;
import io.skylite.core.cluster.ClusterInfo;
import io.skylite.core.cluster.DiskUsage;
import io.skylite.core.cluster.SnapshotsInProgress;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.cluster.routing.RoutingTable;
import io.skylite.core.cluster.routing.ShardRouting;
import io.skylite.core.cluster.routing.UnassignedInfo;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.index.Index;
import io.skylite.core.index.pressure.IndexingPressureStats;
import io.skylite.core.index.shard.ShardId;
import io.skylite.core.monitor.jvm.JvmStats;
import io.skylite.core.monitor.os.OsStats;
import io.skylite.core.settings.Settings;
import io.skylite.core.tasks.TenantLoad;
import io.skylite.core.threadpool.ThreadPoolStats;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class ClusterDescription {

    /** One node's description: its node, and the raw sections the host's actions answer from. */
    record NodeEntry(DiscoveryNode node, Map<String, Object> raw) {}

    final ClusterState state;
    final List<NodeEntry> nodes = new ArrayList<>();
    final ClusterInfo clusterInfo;
    final int localHeavyWorkInFlight;

    ClusterDescription(Path file) throws IOException {
        Map<String, Object> root;
        try (XContentParser parser = new XContentParser(Files.readString(file, StandardCharsets.UTF_8))) {
            root = parser.map();
        }
        String localNodeId = string(root, "local_node", null);
        Map<String, DiskUsage> disks = new HashMap<>();
        List<DiscoveryNode> discoveryNodes = new ArrayList<>();
        int heavyWork = 0;
        for (Map<String, Object> raw : list(root, "nodes")) {
            Set<NodeRole> roles = new LinkedHashSet<>();
            for (Object role : (List<?>) raw.getOrDefault("roles", List.of())) {
                roles.add(role(String.valueOf(role)));
            }
            DiscoveryNode node = new DiscoveryNode(string(raw, "id", null), string(raw, "name", null), roles);
            discoveryNodes.add(node);
            nodes.add(new NodeEntry(node, raw));
            Map<String, Object> disk = map(raw, "disk");
            if (disk != null) {
                disks.put(node.getId(), new DiskUsage(bytes(disk, "total"), bytes(disk, "used")));
            }
            if (node.getId().equals(localNodeId)) {
                heavyWork = (int) number(raw, "heavy_work_in_flight");
            }
        }
        localHeavyWorkInFlight = heavyWork;

        Metadata.Builder metadata = Metadata.builder();
        Map<String, Index> indices = new HashMap<>();
        for (Map<String, Object> raw : list(root, "indices")) {
            String name = string(raw, "name", null);
            // The UUID is derived from the index name, so it is the same on every run, whereas a
            // real cluster gives each new index a random UUID.
            Index index = new Index(name, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
            indices.put(name, index);
            IndexMetadata.State state = "close".equals(string(raw, "state", "open")) ? IndexMetadata.State.CLOSE : IndexMetadata.State.OPEN;
            metadata.put(new IndexMetadata(index, (int) number(raw, "shards"), (int) number(raw, "replicas"), state));
        }
        Map<String, Object> settings = map(root, "settings");
        if (settings != null) {
            metadata.persistentSettings(settings(map(settings, "persistent")));
            metadata.transientSettings(settings(map(settings, "transient")));
        }

        List<ShardRouting> shards = new ArrayList<>();
        for (Map<String, Object> raw : list(root, "shards")) {
            ShardRouting.State state = ShardRouting.State.valueOf(string(raw, "state", "STARTED").toUpperCase(Locale.ROOT));
            Object status = raw.get("allocation_status");
            UnassignedInfo unassignedInfo = state == ShardRouting.State.UNASSIGNED
                ? new UnassignedInfo(status == null ? UnassignedInfo.AllocationStatus.NO_ATTEMPT
                    : UnassignedInfo.AllocationStatus.valueOf(String.valueOf(status).toUpperCase(Locale.ROOT)))
                : null;
            shards.add(new ShardRouting(shardId(indices, raw), Boolean.TRUE.equals(raw.get("primary")),
                (String) raw.get("node"), state, unassignedInfo));
        }

        Set<ClusterBlockLevel> blocks = EnumSet.noneOf(ClusterBlockLevel.class);
        for (Object block : (List<?>) root.getOrDefault("blocks", List.of())) {
            blocks.add(ClusterBlockLevel.valueOf(String.valueOf(block).toUpperCase(Locale.ROOT)));
        }

        ClusterState.Builder state = ClusterState.builder()
            .nodes(new DiscoveryNodes(discoveryNodes, string(root, "cluster_manager", null), localNodeId))
            .metadata(metadata)
            .routingTable(new RoutingTable(shards))
            .blocks(new ClusterBlocks(blocks));
        List<Map<String, Object>> snapshots = list(root, "snapshots");
        if (!snapshots.isEmpty()) {
            Map<ShardId, SnapshotsInProgress.ShardSnapshotStatus> snapshotShards = new LinkedHashMap<>();
            for (Map<String, Object> raw : snapshots) {
                snapshotShards.put(shardId(indices, raw), new SnapshotsInProgress.ShardSnapshotStatus(!Boolean.FALSE.equals(raw.get("active"))));
            }
            state.putCustom(SnapshotsInProgress.TYPE, new SnapshotsInProgress(List.of(new SnapshotsInProgress.Entry(snapshotShards))));
        }
        this.state = state.build();

        Map<String, Long> shardSizes = new HashMap<>();
        Map<String, Object> sizes = map(root, "shard_sizes");
        if (sizes != null) {
            sizes.keySet().forEach(key -> shardSizes.put(key, bytes(sizes, key)));
        }
        this.clusterInfo = new ClusterInfo(disks, shardSizes);
    }

    /** The node's stats, holding only the metrics asked for. */
    static NodeStats stats(NodeEntry entry, Set<String> metrics) {
        Map<String, Object> raw = entry.raw();
        OsStats os = metrics.contains("os") && raw.containsKey("os_memory")
            ? new OsStats(new OsStats.Mem(new ByteSizeValue(bytes(raw, "os_memory")))) : null;
        JvmStats jvm = null;
        Map<String, Object> jvmRaw = map(raw, "jvm");
        if (metrics.contains("jvm") && jvmRaw != null) {
            List<JvmStats.MemoryPool> pools = new ArrayList<>();
            for (Map<String, Object> pool : list(jvmRaw, "pools")) {
                JvmStats.MemoryPoolGcStats gc = pool.containsKey("post_gc_used_percent")
                    ? new JvmStats.MemoryPoolGcStats((short) number(pool, "post_gc_used_percent")) : null;
                pools.add(new JvmStats.MemoryPool(string(pool, "name", null), gc));
            }
            jvm = new JvmStats(new JvmStats.Mem(new ByteSizeValue(bytes(jvmRaw, "heap_max")),
                (short) number(jvmRaw, "heap_used_percent"), pools));
        }
        ThreadPoolStats threadPool = null;
        if (metrics.contains("thread_pool") && raw.containsKey("thread_pools")) {
            List<ThreadPoolStats.Stats> pools = new ArrayList<>();
            for (Map<String, Object> pool : list(raw, "thread_pools")) {
                pools.add(new ThreadPoolStats.Stats(string(pool, "name", null), (int) number(pool, "threads"),
                    (int) number(pool, "queue"), (int) number(pool, "active"), number(pool, "rejected")));
            }
            threadPool = new ThreadPoolStats(pools);
        }
        Map<String, Object> pressure = map(raw, "indexing_pressure");
        IndexingPressureStats indexingPressure = metrics.contains("indexing_pressure") && pressure != null
            ? new IndexingPressureStats(number(pressure, "coordinating"), number(pressure, "primary"), number(pressure, "replica"))
            : null;
        return new NodeStats(entry.node(), os, jvm, threadPool, indexingPressure);
    }

    static TenantLoadNodeResponse tenantLoad(NodeEntry entry) {
        Map<String, TenantLoad> load = new HashMap<>();
        Map<String, Long> rejections = new HashMap<>();
        Map<String, Long> poolRejections = new HashMap<>();
        Map<String, Object> tenants = map(entry.raw(), "tenants");
        if (tenants != null) {
            for (String tenant : tenants.keySet()) {
                Map<String, Object> raw = map(tenants, tenant);
                load.put(tenant, new TenantLoad(number(raw, "cpu_nanos"), bytes(raw, "memory_bytes"), number(raw, "tasks")));
                rejections.put(tenant, number(raw, "rejections"));
                poolRejections.put(tenant, number(raw, "pool_rejections"));
            }
        }
        return new TenantLoadNodeResponse(load, rejections, poolRejections);
    }

    private static NodeRole role(String name) {
        for (NodeRole builtIn : NodeRole.BUILT_IN_ROLES) {
            if (builtIn.roleName().equals(name)) {
                return builtIn;
            }
        }
        return new NodeRole.DynamicRole(name, name.substring(0, 1), name.startsWith("data"));
    }

    private static ShardId shardId(Map<String, Index> indices, Map<String, Object> raw) {
        String name = string(raw, "index", null);
        Index index = indices.get(name);
        if (index == null) {
            throw new IllegalArgumentException("cluster description names unknown index [" + name + "]");
        }
        return new ShardId(index, (int) number(raw, "shard"));
    }

    private static Settings settings(Map<String, Object> raw) {
        Settings.Builder builder = Settings.builder();
        if (raw != null) {
            flatten("", raw, builder);
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static void flatten(String prefix, Map<String, Object> raw, Settings.Builder builder) {
        raw.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                flatten(prefix + key + ".", (Map<String, Object>) nested, builder);
            } else if (value != null) {
                builder.put(prefix + key, String.valueOf(value));
            }
        });
    }

    private static String string(Map<String, Object> raw, String key, String defaultValue) {
        Object value = raw.get(key);
        if (value == null && defaultValue == null) {
            throw new IllegalArgumentException("cluster description: [" + key + "] is required in " + raw.keySet());
        }
        return value == null ? defaultValue : String.valueOf(value);
    }

    private static long number(Map<String, Object> raw, String key) {
        Object value = raw.get(key);
        return value instanceof Number n ? n.longValue() : 0;
    }

    private static long bytes(Map<String, Object> raw, String key) {
        Object value = raw.get(key);
        if (value instanceof Number n) {
            return n.longValue();
        }
        return value == null ? 0 : ByteSizeValue.parseBytesSizeValue(String.valueOf(value), key).getBytes();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> raw, String key) {
        return (Map<String, Object>) raw.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> raw, String key) {
        return (List<Map<String, Object>>) raw.getOrDefault(key, List.of());
    }
}
