// Stand-in for the host server's class: one node's stats; a metric not asked for is null.
package io.skylite.core.action.admin.cluster.node.stats;

import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.index.pressure.IndexingPressureStats;
import io.skylite.core.monitor.jvm.JvmStats;
import io.skylite.core.monitor.os.OsStats;
import io.skylite.core.threadpool.ThreadPoolStats;

public class NodeStats {

    private final DiscoveryNode node;
    private final OsStats os;
    private final JvmStats jvm;
    private final ThreadPoolStats threadPool;
    private final IndexingPressureStats indexingPressureStats;

    public NodeStats(DiscoveryNode node, OsStats os, JvmStats jvm, ThreadPoolStats threadPool,
                     IndexingPressureStats indexingPressureStats) {
        this.node = node;
        this.os = os;
        this.jvm = jvm;
        this.threadPool = threadPool;
        this.indexingPressureStats = indexingPressureStats;
    }

    public DiscoveryNode getNode() {
        return node;
    }

    public OsStats getOs() {
        return os;
    }

    public JvmStats getJvm() {
        return jvm;
    }

    public ThreadPoolStats getThreadPool() {
        return threadPool;
    }

    public IndexingPressureStats getIndexingPressureStats() {
        return indexingPressureStats;
    }
}
