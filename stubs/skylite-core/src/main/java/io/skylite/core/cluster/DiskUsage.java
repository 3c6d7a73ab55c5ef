// Stand-in for the host server's class: a node's disk, total and used bytes.
package io.skylite.core.cluster;

public class DiskUsage {

    private final String nodeId;
    private final long totalBytes;
    private final long usedBytes;

    public DiskUsage(String nodeId, long totalBytes, long usedBytes) {
        this.nodeId = nodeId;
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getUsedBytes() {
        return usedBytes;
    }
}
