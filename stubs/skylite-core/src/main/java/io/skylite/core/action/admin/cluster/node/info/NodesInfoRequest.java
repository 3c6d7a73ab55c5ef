// Stand-in for the host server's class: which nodes and which info metrics to report.
package io.skylite.core.action.admin.cluster.node.info;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class NodesInfoRequest extends ActionRequest {

    public enum Metric {
        OS("os");

        private final String metricName;

        Metric(String metricName) {
            this.metricName = metricName;
        }

        public String metricName() {
            return metricName;
        }
    }

    private final String[] nodeIds;
    private final Set<String> metrics = new TreeSet<>();

    public NodesInfoRequest(String... nodeIds) {
        this.nodeIds = nodeIds;
        EnumSet.allOf(Metric.class).forEach(m -> metrics.add(m.metricName()));
    }

    public NodesInfoRequest clear() {
        metrics.clear();
        return this;
    }

    public NodesInfoRequest addMetric(String metric) {
        if (Arrays.stream(Metric.values()).noneMatch(m -> m.metricName().equals(metric))) {
            throw new IllegalStateException("Used an illegal metric: " + metric);
        }
        metrics.add(metric);
        return this;
    }

    public Set<String> requestedMetrics() {
        return metrics;
    }

    public String[] nodesIds() {
        return nodeIds;
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
