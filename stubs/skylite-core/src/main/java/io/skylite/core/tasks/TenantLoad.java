// Stand-in for the host server's class: the resources one tenant's tasks use.
package io.skylite.core.tasks;

public record TenantLoad(long cpuNanos, long memoryBytes, long tasks) {
}
