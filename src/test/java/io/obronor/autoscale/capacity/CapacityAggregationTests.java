/*
 * Fixes the rules AutoscaleCapacity.max uses to merge two capacities. When the directions differ,
 * the higher priority wins whole, in either argument order. At equal priority, UP ranks above
 * STEADY and STEADY above DOWN. When the direction and priority match, each resource takes its
 * larger value and the first argument's reason is kept. A null argument on either side is also
 * covered.
 */
package io.obronor.autoscale.capacity;

import io.skylite.core.common.unit.ByteSizeValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class CapacityAggregationTests {

    /**
     * Only the first resources argument, read back later as total(), carries storage bytes and a
     * node count; the second is ZERO.
     */
    private static AutoscaleCapacity capacity(ScaleDirection direction, ScalePriority priority, long storage, int nodes, String reason) {
        return new AutoscaleCapacity(new AutoscaleResources(new ByteSizeValue(storage), ByteSizeValue.ZERO, 0f, nodes),
            AutoscaleResources.ZERO, direction, priority, reason);
    }

    @Test
    void higherPriorityWinsWithOnlyItsOwnResourcesWhenDirectionsDiffer() {
        AutoscaleCapacity down = capacity(ScaleDirection.DOWN, ScalePriority.CRITICAL, 10, 2, "down");
        AutoscaleCapacity up = capacity(ScaleDirection.UP, ScalePriority.NORMAL, 99, 9, "up");
        // CRITICAL DOWN beats NORMAL UP even though the UP side asks for more storage (99) and
        // more nodes (9). The result equals down exactly, so nothing from the losing side is mixed
        // in.
        assertEquals(down, AutoscaleCapacity.max(up, down));
        assertEquals(down, AutoscaleCapacity.max(down, up));
    }

    @Test
    void atEqualPriorityUpBeatsSteadyWhichBeatsDown() {
        AutoscaleCapacity up = capacity(ScaleDirection.UP, ScalePriority.NORMAL, 1, 3, "up");
        AutoscaleCapacity steady = capacity(ScaleDirection.STEADY, ScalePriority.NORMAL, 5, 2, "steady");
        AutoscaleCapacity down = capacity(ScaleDirection.DOWN, ScalePriority.NORMAL, 9, 1, "down");
        assertEquals(up, AutoscaleCapacity.max(steady, up));
        assertEquals(steady, AutoscaleCapacity.max(down, steady));
    }

    @Test
    void sameDirectionTakesEachResourcesPeakAndKeepsTheEarlierReasonOnATie() {
        AutoscaleCapacity a = capacity(ScaleDirection.UP, ScalePriority.NORMAL, 100, 3, "first");
        AutoscaleCapacity b = capacity(ScaleDirection.UP, ScalePriority.NORMAL, 50, 5, "second");
        AutoscaleCapacity max = AutoscaleCapacity.max(a, b);
        // Storage 100 comes from a and nodes 5 come from b, so the merge is done field by field
        // rather than by picking one side.
        assertEquals(100, max.total().storage().getBytes());
        assertEquals(5, max.total().nodeCount());
        assertEquals("first", max.reason());
        // A null side yields the other argument as the same instance, and two nulls yield null.
        assertSame(a, AutoscaleCapacity.max(a, null));
        assertNull(AutoscaleCapacity.max(null, null));
    }
}
