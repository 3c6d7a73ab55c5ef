/*
 * Checks how AutoscalePolicy is parsed from JSON and how AutoscaleMetadata stores policies by
 * name. Parsing takes the name from the body if present, otherwise from the URL, and fills
 * defaults for missing limits. It skips unknown fields and flattens nested decider settings into
 * dotted keys. The metadata helpers replace a policy with the same name and reject deleting a name
 * that is not there.
 */
package io.obronor.autoscale.policy;

import io.skylite.ResourceNotFoundException;
import io.skylite.core.cluster.node.NodeRole;
import io.skylite.core.xcontent.XContentParser;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyRulesTests {

    private static AutoscalePolicy parse(String json, String urlName) throws Exception {
        // try-with-resources closes the parser even when parsing throws.
        try (XContentParser parser = new XContentParser(json)) {
            return AutoscalePolicy.fromXContent(parser, urlName);
        }
    }

    @Test
    void bodyNameWinsOverTheUrlNameWhichFillsInWhenTheBodyHasNone() throws Exception {
        assertEquals("from-body", parse("{\"name\":\"from-body\",\"roles\":[\"data\"]}", "from-url").name());
        assertEquals("from-url", parse("{\"roles\":[\"data\"]}", "from-url").name());
    }

    @Test
    void leftOutFieldsTakeTheirDefaultsAndUnknownFieldsAreSkipped() throws Exception {
        AutoscalePolicy policy = parse("{\"roles\":[\"data\",\"data_hot\"],\"extra\":{\"a\":[1,2]},"
            + "\"deciders\":{\"heap_pressure\":{\"high\":{\"watermark\":0.8}}}}", "p");
        // Left-out limits default to a minimum of 1 node, no upper bound (Integer.MAX_VALUE), and
        // scale-down enabled.
        assertEquals(1, policy.minNodes());
        assertEquals(Integer.MAX_VALUE, policy.maxNodes());
        assertTrue(policy.scaleDownEnabled());
        // "data" maps to the built-in DATA_ROLE, and any other role name becomes a DynamicRole.
        assertEquals(Set.of(NodeRole.DATA_ROLE, new NodeRole.DynamicRole("data_hot", "d", true)), policy.roles());
        // Nested objects flatten to dotted keys with string values, so {"high":{"watermark":0.8}}
        // reads back as "high.watermark" = "0.8".
        assertEquals("0.8", policy.deciderSettings("heap_pressure").get("high.watermark"));
        // A decider with no configuration yields empty settings rather than failing.
        assertTrue(policy.deciderSettings("storage").keySet().isEmpty());
    }

    @Test
    void metadataPutReplacesBySameNameAndDeleteOfAnUnknownNameFails() {
        AutoscalePolicy first = new AutoscalePolicy("p", Set.of(NodeRole.DATA_ROLE), Map.of(), 1, 2, true);
        AutoscalePolicy second = new AutoscalePolicy("p", Set.of(NodeRole.INGEST_ROLE), Map.of(), 1, 3, true);
        // putPolicy accepts null metadata as a starting point, and a second put under "p" replaces
        // the first.
        AutoscaleMetadata metadata = AutoscaleMetadata.putPolicy(AutoscaleMetadata.putPolicy(null, first), second);
        assertEquals(Map.of("p", second), metadata.getPolicies());
        // Deleting the only policy leaves empty metadata. Deleting an unknown name, or deleting
        // from null metadata, throws ResourceNotFoundException.
        assertTrue(AutoscaleMetadata.deletePolicy(metadata, "p").isEmpty());
        assertThrows(ResourceNotFoundException.class, () -> AutoscaleMetadata.deletePolicy(metadata, "q"));
        assertThrows(ResourceNotFoundException.class, () -> AutoscaleMetadata.deletePolicy(null, "p"));
    }
}
