/*
 * Starts a node with the plugin and checks three things: every autoscale route is registered and
 * answers 200 when called in a workable order, unknown paths fall through to the not-found
 * handler, and bad settings stop the start with IllegalArgumentException.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NodeStartTests {

    @TempDir
    Path dir;

    @Test
    void startedNodeServesEveryRouteThroughItsHandler() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            // A fresh data directory starts with no policies, printed compactly.
            assertEquals("{\"policies\":{}}", node.get("/_autoscale/policy").body().trim());
            // The order matters. Policy p is stored before it is read or evaluated, the drain
            // starts before status and cancel, and p is deleted last. The lease routes use token
            // t, which no acquire returned, and still answer 200.
            String[][] routes = {
                {"PUT", "/_autoscale/policy/p", "{\"roles\":[\"data\"]}"}, {"GET", "/_autoscale/policy/p", null},
                {"GET", "/_autoscale/capacity", null}, {"GET", "/_autoscale/capacity/p", null},
                {"GET", "/_autoscale/safety/check?action=drain_node&node=data-warm-1", null},
                {"POST", "/_autoscale/drain/data-warm-1", null}, {"GET", "/_autoscale/drain/data-warm-1/status", null},
                {"POST", "/_autoscale/drain/data-warm-1/_cancel", null},
                {"POST", "/_autoscale/lease", "{\"nodes\":[\"bL4nC8vY\"],\"ttl_millis\":1000}"},
                {"POST", "/_autoscale/lease/t/renew", "{\"ttl_millis\":1000}"}, {"DELETE", "/_autoscale/lease/t", null},
                {"DELETE", "/_autoscale/policy/p", null}};
            for (String[] route : routes) {
                RunningNode.Response response = node.call(route[0], route[1], route[2]);
                assertEquals(200, response.status(), route[0] + " " + route[1] + ": " + response.body());
            }
            RunningNode.Response unknown = node.get("/_autoscale/nothing");
            assertEquals(404, unknown.status());
            assertTrue(unknown.body().contains("no handler found"));
            // ?pretty changes the layout, so the body no longer begins with the compact form.
            assertFalse(node.get("/_autoscale/policy?pretty").body().startsWith("{\"policies\""));
        }
    }

    @Test
    void unknownSettingStopsTheStart() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> RunningNode.sample(dir, "foo=bar"));
        assertEquals("unknown setting [foo]", e.getMessage());
        // A value that does not parse as a time is refused too, not only an unknown key.
        assertThrows(IllegalArgumentException.class, () -> RunningNode.sample(dir, "autoscale.heavy_work_lease.ttl=soon"));
    }
}
