/*
 * Tests the heavy-work lease rules: expired leases dropping out on each metadata change, which
 * nodes a lease covers and until when, the per-sweep decision a node makes from its work and held
 * token, and how the service recovers from a refused renewal. The last test drives the service
 * through a fake client that hands out numbered tokens and refuses every renewal.
 */
package io.obronor.autoscale.safety.drain;

import io.obronor.autoscale.action.drain.AcquireDrainLeaseAction;
import io.obronor.autoscale.action.drain.AcquireDrainLeaseResponse;
import io.obronor.autoscale.action.drain.RenewDrainLeaseAction;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;
import io.skylite.core.autoscale.HeavyWorkTracker;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.settings.Settings;
import io.skylite.core.threadpool.ThreadPool;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.obronor.autoscale.Clusters.dataNodes;
import static io.obronor.autoscale.Clusters.state;

import static io.obronor.autoscale.safety.drain.HeavyWorkLeaseService.Action.ACQUIRE;
import static io.obronor.autoscale.safety.drain.HeavyWorkLeaseService.Action.NOTHING;
import static io.obronor.autoscale.safety.drain.HeavyWorkLeaseService.Action.RELEASE;
import static io.obronor.autoscale.safety.drain.HeavyWorkLeaseService.Action.RENEW;
import static io.obronor.autoscale.safety.drain.HeavyWorkLeaseService.decide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LeaseRulesTests {

    private static final DrainLease EXPIRING = new DrainLease("old", Set.of("n1"), 100, null);
    private static final DrainLease LASTING = new DrainLease("keep", Set.of("n2"), 1000, "job");
    private static final DrainLeaseMetadata BOTH = new DrainLeaseMetadata(Map.of("old", EXPIRING, "keep", LASTING));

    @Test
    void everyChangeDropsTheLeasesThatHaveExpired() {
        DrainLease added = new DrainLease("new", Set.of("n3"), 2000, null);
        // At 100 the old lease counts as expired, since an expiry equal to the current time no
        // longer holds.
        assertEquals(Set.of("keep", "new"), DrainLeaseMetadata.putLease(BOTH, added, 100).getLeases().keySet());
        DrainLeaseMetadata renewed = DrainLeaseMetadata.renewLease(BOTH, "keep", 5000, 100);
        assertEquals(Map.of("keep", LASTING.withExpiry(5000)), renewed.getLeases());
        // Renewing a lease that has expired does not revive it; it is dropped like any other
        // expired one.
        assertNull(DrainLeaseMetadata.renewLease(BOTH, "old", 5000, 100).getLease("old"));
        // Removing keep while old has expired leaves no lease, and an empty result is null rather
        // than empty metadata.
        assertNull(DrainLeaseMetadata.removeLease(BOTH, "keep", 100));
        assertEquals(Set.of("old", "keep"), DrainLeaseMetadata.removeLease(BOTH, "other", 50).getLeases().keySet());
    }

    @Test
    void aLeaseCoversItsNodesUntilItsExpiry() {
        // The expiry is exclusive: 99 is covered, 100 is not.
        assertTrue(BOTH.hasActiveLease("n1", 99));
        assertFalse(BOTH.hasActiveLease("n1", 100));
        assertFalse(BOTH.hasActiveLease("n3", 0));
    }

    @Test
    void theNodeHoldsALeaseWhileBusyOrLingeringAndDropsItWhenIdle() {
        // Work in flight and no token: take a lease; with a token: renew it.
        assertEquals(ACQUIRE, decide(1, 0, 10_000, 500, null));
        assertEquals(RENEW, decide(2, 0, 10_000, 500, "t"));
        // Idle, but 9,600 is 400 before 10,000, inside the 500 window, so the lease is renewed, or
        // taken if no token is held.
        assertEquals(RENEW, decide(0, 9_600, 10_000, 500, "t"));
        assertEquals(ACQUIRE, decide(0, 9_600, 10_000, 500, null));
        // A gap of exactly 500 is no longer inside the window, so the held token is released.
        assertEquals(RELEASE, decide(0, 9_500, 10_000, 500, "t"));
        assertEquals(NOTHING, decide(0, 0, 10_000, 500, null));
    }

    @Test
    void aRenewalThatFindsTheLeaseGoneTakesANewLeaseOnTheNextSweep() {
        List<String> calls = new ArrayList<>();
        Client client = new Client() {
            @Override
            @SuppressWarnings("unchecked")
            public <Q extends ActionRequest, R extends ActionResponse> void execute(ActionType<R> action, Q request,
                                                                                   ActionListener<R> listener) {
                // The acquire answer's token is numbered by how many calls have been made,
                // counting this one; any other action, renewal included, gets an unacknowledged
                // reply.
                calls.add(action.name());
                listener.onResponse((R) (action == AcquireDrainLeaseAction.INSTANCE
                    ? new AcquireDrainLeaseResponse("t" + calls.size()) : new AcknowledgedResponse(false)));
            }
        };
        // Started as the node starts it, with its own schedule off, so only the sweeps below run.
        HeavyWorkLeaseService service = new HeavyWorkLeaseService(client, new ClusterService(
            Settings.builder().put("autoscale.heavy_work_lease.enabled", "false").build(), state(dataNodes(1), List.of()), s -> {}),
            new ThreadPool());
        service.start();
        // Puts one heavy task in flight on the tracker from HeavyWorkTracker.get() and never ends
        // it, so every sweep finds the node busy.
        HeavyWorkTracker.get().started();
        // Sweep one acquires t1, sweep two's renewal is refused so the token is dropped, and sweep
        // three acquires again as call 3, giving t3.
        service.sweep();
        service.sweep();
        service.sweep();
        assertEquals(List.of(AcquireDrainLeaseAction.NAME, RenewDrainLeaseAction.NAME, AcquireDrainLeaseAction.NAME), calls);
        assertEquals("t3", service.heldToken());
        service.stop();
    }
}
