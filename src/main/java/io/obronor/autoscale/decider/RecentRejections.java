package io.obronor.autoscale.decider;

import io.skylite.core.action.admin.cluster.node.stats.NodeStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a node's rejection counter, which only grows while the node runs, into the rejections
 * recorded since the node's previous stats sample. Every policy evaluated on the same sample sees
 * the same number; the first sample of a node counts all its rejections.
 */
final class RecentRejections {

    /**
     * before is the previous sample's count, the base subtracted from count.
     */
    private record Sample(NodeStats stats, long before, long count) {}

    private final Map<String, Sample> samples = new ConcurrentHashMap<>();

    long since(String nodeId, NodeStats stats, long count) {
        // Compared by identity: the same stats object returns the stored sample unchanged, so
        // every policy on one sample gets one answer. Counts 10 then 15 give 5; a restart down to
        // 3 gives 3.
        Sample sample = samples.compute(nodeId, (id, last) -> last == null ? new Sample(stats, 0, count)
            : last.stats() == stats ? last : new Sample(stats, last.count(), count));
        // A count below the previous one means the node restarted and counts again from zero.
        return sample.count() >= sample.before() ? sample.count() - sample.before() : sample.count();
    }
}
