/*
 * Covers the policy routes and the plugin's cluster-metadata customs. Over HTTP it stores, reads,
 * lists and deletes policies, refuses invalid bodies, honours the metadata write block and keeps
 * policies across a restart on one data path. It also round-trips both customs and their diffs
 * through the plugin's named-writeable registry.
 */
package io.obronor.autoscale;

import io.obronor.autoscale.policy.AutoscaleMetadata;
import io.obronor.autoscale.policy.AutoscalePolicy;
import io.obronor.autoscale.safety.drain.DrainLease;
import io.obronor.autoscale.safety.drain.DrainLeaseMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.settings.Settings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyRoutesTests {

    /**
     * A policy with a storage headroom setting and node bounds of 2 to 6, reused by several tests.
     */
    private static final String HOT = "{\"roles\":[\"data\"],\"deciders\":{\"storage\":{\"headroom_percent\":25}},"
        + "\"min_nodes\":2,\"max_nodes\":6,\"scale_down_enabled\":false}";

    @TempDir
    Path dir;

    @Test
    void putStoresAPolicyThatGetReturnsAndListShows() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            assertEquals(true, node.call("PUT", "/_autoscale/policy/hot", HOT).get("acknowledged"));
            RunningNode.Response one = node.get("/_autoscale/policy/hot");
            assertEquals(List.of("data"), one.get("policies.hot.roles"));
            // The decider setting was sent as the number 25 and reads back as the string "25",
            // while max_nodes stays an integer.
            assertEquals("25", one.get("policies.hot.deciders.storage.headroom_percent"));
            assertEquals(6, (Integer) one.get("policies.hot.max_nodes"));
            assertEquals(false, one.get("policies.hot.scale_down_enabled"));
            assertEquals(Set.of("hot"), node.get("/_autoscale/policy").<Map<String, Object>>get("policies").keySet());
        }
    }

    @Test
    void putRefusesBodiesThatAreNotValidPolicies() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            // A body with no roles is refused even though its other field is valid.
            RunningNode.Response noRoles = node.call("PUT", "/_autoscale/policy/p", "{\"min_nodes\":1}");
            assertEquals(400, noRoles.status());
            assertTrue(noRoles.<String>get("error.reason").contains("policy must specify at least one role"));
            RunningNode.Response bounds = node.call("PUT", "/_autoscale/policy/p", "{\"roles\":[\"data\"],\"min_nodes\":5,\"max_nodes\":2}");
            assertEquals(400, bounds.status());
            assertTrue(bounds.<String>get("error.reason").contains("min_nodes cannot exceed max_nodes"));
            // A body that is not JSON at all is also a 400; the empty listing after it shows that
            // none of the three attempts stored anything.
            assertEquals(400, node.call("PUT", "/_autoscale/policy/p", "roles: data").status());
            assertEquals("{\"policies\":{}}", node.get("/_autoscale/policy").body().trim());
        }
    }

    @Test
    void deleteRemovesAPolicyAndUnknownNamesAreNotFound() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            node.call("PUT", "/_autoscale/policy/hot", HOT);
            assertEquals(true, node.call("DELETE", "/_autoscale/policy/hot", null).get("acknowledged"));
            // After the delete, both reading and deleting again answer 404.
            assertEquals(404, node.get("/_autoscale/policy/hot").status());
            assertEquals(404, node.call("DELETE", "/_autoscale/policy/hot", null).status());
        }
    }

    @Test
    void aMetadataWriteBlockRefusesChangesButNotReads() throws Exception {
        // Editing the sample's blocks list starts the node with a metadata write block.
        String blocked = java.nio.file.Files.readString(RunningNode.SAMPLE).replace("\"blocks\": []", "\"blocks\": [\"metadata_write\"]");
        try (RunningNode node = RunningNode.start(dir, blocked)) {
            // Both storing a policy and acquiring a lease are refused with 403, while listing
            // policies still answers 200.
            assertEquals(403, node.call("PUT", "/_autoscale/policy/hot", HOT).status());
            assertEquals(403, node.call("POST", "/_autoscale/lease", "{\"nodes\":[\"n\"],\"ttl_millis\":5}").status());
            assertEquals(200, node.get("/_autoscale/policy").status());
        }
    }

    @Test
    void policiesSurviveARestartWithTheSameDataPath() throws Exception {
        try (RunningNode node = RunningNode.sample(dir)) {
            node.call("PUT", "/_autoscale/policy/hot", HOT);
        }
        // The second node reuses dir, and RunningNode puts path.data under it, so the stored
        // policy is read back from that data path.
        try (RunningNode node = RunningNode.sample(dir)) {
            assertEquals(List.of("data"), node.get("/_autoscale/policy/hot").get("policies.hot.roles"));
        }
    }

    @Test
    void customsAndTheirDiffsRoundTripThroughThePluginsRegistry() throws Exception {
        // The registry is built only from what the plugin declares, so both reads below depend on
        // the plugin registering the customs and their diffs.
        NamedWriteableRegistry registry = new NamedWriteableRegistry(new AutoscaleModulePlugin().getNamedWriteables());
        // Mixes a built-in role and a dynamic role so role serialisation covers both kinds.
        AutoscalePolicy policy = new AutoscalePolicy("hot", Set.of(NodeRole.DATA_ROLE, new NodeRole.DynamicRole("search", "s", false)),
            Map.of("storage", Settings.builder().put("headroom_percent", "25").build()), 2, 6, false);
        AutoscaleMetadata policies = new AutoscaleMetadata(Map.of("hot", policy));
        DrainLeaseMetadata leases = new DrainLeaseMetadata(Map.of("t", new DrainLease("t", Set.of("n1"), 123L, null)));
        for (Metadata.Custom custom : List.<Metadata.Custom>of(policies, leases)) {
            // Each custom is written twice: first as a named writeable, then as its name followed
            // by an optional copy of itself, which is the shape read back below as a named diff.
            StreamOutput out = new StreamOutput();
            out.writeNamedWriteable(custom);
            out.writeString(custom.getWriteableName());
            out.writeOptionalWriteable(custom);
            StreamInput in = new StreamInput(out.bytes(), registry);
            assertEquals(custom, in.readNamedWriteable(Metadata.Custom.class));
            @SuppressWarnings("unchecked")
            NamedDiff<Metadata.Custom> diff = in.readNamedWriteable(NamedDiff.class);
            // A diff applied to no previous value must reproduce the whole custom.
            assertEquals(custom, diff.apply(null));
        }
    }
}
