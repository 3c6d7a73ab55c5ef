/*
 * Drives the drain routes over HTTP against the sample cluster. It starts a drain by node id or by
 * name, reads its status either way, and cancels it, and it checks the refusals for a node that
 * must not be drained or has no drain running. Each test starts its own node, so no drain carries
 * over between tests.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DrainRouteTests {

    @TempDir
    Path dir;

    @Test
    void drainStartsOnASafeNodeAndIsRefusedOnAnUnsafeOne() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            RunningNode.Response drain = node.call("POST", "/_autoscale/drain/bL4nC8vY", null);
            assertEquals(200, drain.status(), drain.body());
            // The id in the path resolves to the node named data-warm-1, and the reply reports the
            // name.
            assertEquals("data-warm-1", drain.get("node"));
            // The drain's own reply shows EXCLUDING, while a status read afterwards (next test)
            // shows RELOCATING.
            assertEquals("EXCLUDING", drain.get("phase"));
            assertEquals(2, (Integer) drain.get("shards_total"));
            assertEquals("5m", drain.get("estimated_duration"));
            RunningNode.Response refused = node.call("POST", "/_autoscale/drain/manager-1", null);
            // A blocked drain comes back as a 500 whose reason carries the blocking rule's
            // message, not as a 400.
            assertEquals(500, refused.status());
            assertEquals("Drain blocked: Cannot drain the active cluster-manager node", refused.get("error.reason"));
        }
    }

    @Test
    void statusReportsTheDrainByIdAndByName() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            node.call("POST", "/_autoscale/drain/data-warm-1", null);
            // The id and the name must reach the same drain, and status always reports the id in
            // node_id.
            for (String id : new String[] {"bL4nC8vY", "data-warm-1"}) {
                RunningNode.Response status = node.get("/_autoscale/drain/" + id + "/status");
                assertEquals("RELOCATING", status.get("phase"), id);
                assertEquals("bL4nC8vY", status.get("node_id"));
                assertEquals(2, (Integer) status.get("shards_remaining"));
                assertEquals("51gb", status.get("bytes_remaining"));
            }
        }
    }

    @Test
    void cancelEndsTheDrainSoStatusFails() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            node.call("POST", "/_autoscale/drain/data-warm-1", null);
            // A second drain on another node shows that cancel removes only the drain it names.
            node.call("POST", "/_autoscale/drain/data-hot-1", null);
            assertEquals(true, node.call("POST", "/_autoscale/drain/data-warm-1/_cancel", null).get("acknowledged"));
            RunningNode.Response status = node.get("/_autoscale/drain/data-warm-1/status");
            assertEquals(500, status.status());
            // After cancel the drain is gone entirely, so status fails with 500 instead of
            // reporting a cancelled phase.
            assertTrue(status.<String>get("error.reason").startsWith("no active drain for node"));
            assertEquals("EXCLUDING", node.get("/_autoscale/drain/data-hot-1/status").get("phase"));
        }
    }
}
