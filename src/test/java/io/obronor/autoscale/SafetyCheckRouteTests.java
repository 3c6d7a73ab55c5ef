/*
 * Queries the safety check route for each supported action against the sample cluster and checks
 * the verdict for each target. It also checks the 400 answers for missing parameters, an unknown
 * action and unknown targets.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SafetyCheckRouteTests {

    @TempDir
    Path dir;

    @Test
    void safetyCheckAnswersVerdictsAndRefusesMissingOrUnknownTargets() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            String check = "/_autoscale/safety/check?action=";
            assertEquals("SAFE", node.get(check + "drain_node&node=data-warm-1").get("verdict"));
            assertEquals("UNSAFE", node.get(check + "drain_node&node=Tq6mH1sE").get("verdict"));
            // Dropping this index's replicas to zero waits, with a retry hint of one minute, while
            // keeping one replica is safe.
            RunningNode.Response wait = node.get(check + "reduce_replicas&index=logs-2026.12&target=0");
            assertEquals("WAIT", wait.get("verdict"));
            assertEquals("1m", wait.get("retry_after"));
            assertEquals("SAFE", node.get(check + "reduce_replicas&index=logs-2026.12&target=1").get("verdict"));
            assertEquals("UNSAFE", node.get(check + "close_index&index=.obronor-tasks").get("verdict"));
            // Each of these is a 400: actions without their target, an unknown action, and targets
            // that name no node or index.
            for (String bad : new String[] {"close_index", "drain_node", "resize", "drain_node&node=nobody", "close_index&index=none"}) {
                assertEquals(400, node.get(check + bad).status(), bad);
            }
            assertEquals(400, node.get("/_autoscale/safety/check").status());
        }
    }
}
