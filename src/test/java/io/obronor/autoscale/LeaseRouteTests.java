/*
 * Exercises drain leases over HTTP: acquiring one with a node list and TTL, its effect on the
 * drain safety check and on a drain of data-hot-2, and releasing, renewing or refusing leases.
 * Leases name the node by id while the check and the drain name it by name, so the tests also rely
 * on both resolving to the same node.
 */
package io.obronor.autoscale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeaseRouteTests {

    private static final String CHECK_HOT_2 = "/_autoscale/safety/check?action=drain_node&node=data-hot-2";

    @TempDir
    Path dir;

    @Test
    void aLeaseBlocksTheDrainOfItsNodesUntilReleased() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            String token = node.call("POST", "/_autoscale/lease", "{\"nodes\":[\"Rf9dW3aZ\"],\"ttl_millis\":60000,\"holder\":\"job\"}")
                .get("token");
            // While the lease is held, the check answers WAIT rather than UNSAFE.
            assertEquals("WAIT", node.get(CHECK_HOT_2).get("verdict"));
            RunningNode.Response drain = node.call("POST", "/_autoscale/drain/data-hot-2", null);
            assertTrue(drain.<String>get("error.reason").startsWith("Drain deferred: Node holds an active drain lease"), drain.body());
            // Release is by token and is acknowledged; after it, the same check and the same drain
            // both go through.
            assertEquals(true, node.call("DELETE", "/_autoscale/lease/" + token, null).get("acknowledged"));
            assertEquals("SAFE", node.get(CHECK_HOT_2).get("verdict"));
            assertEquals(200, node.call("POST", "/_autoscale/drain/data-hot-2", null).status());
        }
    }

    @Test
    void acquireRefusesNoNodesOrANonPositiveTtl() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            // An empty node list and a zero TTL are each a 400, and the SAFE check after them
            // shows that neither left a lease behind.
            assertEquals(400, node.call("POST", "/_autoscale/lease", "{\"nodes\":[],\"ttl_millis\":1000}").status());
            assertEquals(400, node.call("POST", "/_autoscale/lease", "{\"nodes\":[\"Rf9dW3aZ\"],\"ttl_millis\":0}").status());
            assertEquals("SAFE", node.get(CHECK_HOT_2).get("verdict"));
        }
    }

    @Test
    void renewPushesTheExpiryOutAndAnUnknownTokenIsNotAcknowledged() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            String token = node.call("POST", "/_autoscale/lease", "{\"nodes\":[\"Rf9dW3aZ\"],\"ttl_millis\":300}").get("token");
            assertEquals(true, node.call("POST", "/_autoscale/lease/" + token + "/renew", "{\"ttl_millis\":60000}").get("acknowledged"));
            // 400 ms is past the original 300 ms TTL, so WAIT here shows that the renewal pushed
            // the expiry out.
            Thread.sleep(400);
            assertEquals("WAIT", node.get(CHECK_HOT_2).get("verdict"));
            // Renewing an unknown token answers acknowledged false rather than an error status.
            assertEquals(false, node.call("POST", "/_autoscale/lease/unknown/renew", "{\"ttl_millis\":1000}").get("acknowledged"));
        }
    }
}
