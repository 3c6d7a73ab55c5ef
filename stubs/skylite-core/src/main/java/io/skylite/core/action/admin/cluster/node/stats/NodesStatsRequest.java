// Stand-in for the host server's class: which stats metrics to report for every node.
package io.skylite.core.action.admin.cluster.node.stats;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class NodesStatsRequest extends ActionRequest {

    public enum Metric {
        OS("os"), JVM("jvm"), THREAD_POOL("thread_pool"), INDEXING_PRESSURE("indexing_pressure");

        private final String metricName;

        Metric(String metricName) {
            this.metricName = metricName;
        }

        public String metricName() {
            return metricName;
        }
    }

    private final Set<String> metrics = new TreeSet<>();

    public NodesStatsRequest() {
        EnumSet.allOf(Metric.class).forEach(m -> metrics.add(m.metricName()));
    }

    public NodesStatsRequest clear() {
        metrics.clear();
        return this;
    }

    public NodesStatsRequest addMetric(String metric) {
        if (Arrays.stream(Metric.values()).noneMatch(m -> m.metricName().equals(metric))) {
            throw new IllegalStateException("Used an illegal metric: " + metric);
        }
        metrics.add(metric);
        return this;
    }

    public Set<String> requestedMetrics() {
        return metrics;
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
