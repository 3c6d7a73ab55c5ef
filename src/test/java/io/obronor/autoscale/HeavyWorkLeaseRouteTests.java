/*
 * Checks that a node reporting heavy work in flight holds a drain lease on itself, and that the
 * lease is kept alive past its two-second TTL.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HeavyWorkLeaseRouteTests {

    @TempDir
    Path dir;

    @Test
    void aNodeWithHeavyWorkInFlightHoldsALeaseOnItself() throws Exception {
        String busy = Files.readString(RunningNode.SAMPLE).replace("\"heavy_work_in_flight\": 0", "\"heavy_work_in_flight\": 1");
        try (RunningNode node = RunningNode.start(dir, busy, "autoscale.heavy_work_lease.ttl=2s")) {
            String check = "/_autoscale/safety/check?action=drain_node&node=data-hot-1";
            // The self-lease appears asynchronously, so the check is polled for up to five
            // seconds; the loop ends quietly at the deadline and leaves the final assertion to
            // fail.
            long deadline = System.currentTimeMillis() + 5000;
            while (!"WAIT".equals(node.get(check).get("verdict")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // 2.5 s outlasts the 2 s TTL, so WAIT is still seen only if the lease was renewed.
            Thread.sleep(2500);
            assertEquals("WAIT", node.get(check).get("verdict"));
        }
    }
}
