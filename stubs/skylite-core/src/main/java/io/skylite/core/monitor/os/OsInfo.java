// Stand-in for the host server's class: a node's OS info.
package io.skylite.core.monitor.os;

public class OsInfo {

    private final int allocatedProcessors;

    public OsInfo(int allocatedProcessors) {
        this.allocatedProcessors = allocatedProcessors;
    }

    public int getAllocatedProcessors() {
        return allocatedProcessors;
    }
}
