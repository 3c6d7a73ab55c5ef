/*
 * Checks the capacity route end to end. One policy is stored through the REST API and evaluated
 * against the sample cluster with one heap figure raised, and a capacity request for a policy that
 * was never stored is refused.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CapacityRouteTests {

    @TempDir
    Path dir;

    @Test
    void capacityEvaluatesStoredPoliciesFromTheNodesStatsAndRefusesUnknownOnes() throws Exception {
        // Raises post-GC heap use from 57 to 92 in the sample; the assertions below expect the
        // heap_pressure decider to report UP at CRITICAL and to name data-hot-2 at 92%.
        String hotOldGen = Files.readString(RunningNode.SAMPLE).replace("\"post_gc_used_percent\": 57", "\"post_gc_used_percent\": 92");
        try (RunningNode node = RunningNode.start(dir, hotOldGen)) {
            node.call("PUT", "/_autoscale/policy/data", "{\"roles\":[\"data\"]}");
            RunningNode.Response all = node.get("/_autoscale/capacity");
            // The policy body only names the data role, so the node count and storage totals must
            // come from the sample cluster's nodes.
            assertEquals(4, (Integer) all.get("policies.data.current_capacity.total.node_count"));
            assertEquals("1000gb", all.get("policies.data.current_capacity.total.storage"));
            assertEquals("UP", all.get("policies.data.direction"));
            assertEquals("CRITICAL", all.get("policies.data.priority"));
            assertTrue(all.<String>get("policies.data.deciders.heap_pressure.reason").startsWith("Node [data-hot-2] still holds 92%"));
            // One decider staying STEADY does not hold back the policy's UP direction.
            assertEquals("STEADY", all.get("policies.data.deciders.search_load.direction"));
            // Asking for a policy name that was never stored is a 400, not a 404.
            assertEquals(400, node.get("/_autoscale/capacity/unknown").status());
        }
    }
}
