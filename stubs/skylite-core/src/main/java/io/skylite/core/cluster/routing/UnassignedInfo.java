// Stand-in for the host server's class: why a shard copy is unassigned.
package io.skylite.core.cluster.routing;

public class UnassignedInfo {

    public enum AllocationStatus {
        DECIDERS_NO, NO_VALID_SHARD_COPY, DECIDERS_THROTTLED, FETCHING_SHARD_DATA, DELAYED_ALLOCATION, NO_ATTEMPT
    }

    private final AllocationStatus lastAllocationStatus;

    public UnassignedInfo(AllocationStatus lastAllocationStatus) {
        this.lastAllocationStatus = lastAllocationStatus;
    }

    public AllocationStatus getLastAllocationStatus() {
        return lastAllocationStatus;
    }
}
