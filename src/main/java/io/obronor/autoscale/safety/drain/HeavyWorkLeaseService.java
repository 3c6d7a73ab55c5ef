package io.obronor.autoscale.safety.drain;

import io.obronor.autoscale.action.drain.AcquireDrainLeaseAction;
import io.obronor.autoscale.action.drain.AcquireDrainLeaseRequest;
import io.obronor.autoscale.action.drain.ReleaseDrainLeaseAction;
import io.obronor.autoscale.action.drain.ReleaseDrainLeaseRequest;
import io.obronor.autoscale.action.drain.RenewDrainLeaseAction;
import io.obronor.autoscale.action.drain.RenewDrainLeaseRequest;
import io.skylite.common.action.ActionListener;
import io.skylite.common.lifecycle.AbstractLifecycleComponent;
import io.skylite.common.lifecycle.Lifecycle;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.autoscale.HeavyWorkTracker;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.settings.Setting;
import io.skylite.core.threadpool.Scheduler;
import io.skylite.core.threadpool.ThreadPool;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a drain lease covering this node for as long as it has heavy work in
 * flight or finished some within the linger window, so the node is not
 * drained while that work is running.
 *
 * A node that cannot take or keep its lease simply keeps running without one.
 */
public class HeavyWorkLeaseService extends AbstractLifecycleComponent {
    private static final Logger log = LogManager.getLogger(HeavyWorkLeaseService.class);

    /**
     * All three are node settings read once in the constructor, so a changed value applies only to
     * a new instance. TTL and LINGER must be positive.
     */
    public static final Setting<Boolean> ENABLED =
        Setting.boolSetting("autoscale.heavy_work_lease.enabled", true, Setting.Property.NodeScope);
    public static final Setting<TimeValue> TTL =
        Setting.positiveTimeSetting("autoscale.heavy_work_lease.ttl", TimeValue.timeValueSeconds(60), Setting.Property.NodeScope);
    public static final Setting<TimeValue> LINGER =
        Setting.positiveTimeSetting("autoscale.heavy_work_lease.linger", TimeValue.timeValueSeconds(15), Setting.Property.NodeScope);

    public static List<Setting<?>> settings() {
        return List.of(ENABLED, TTL, LINGER);
    }

    private final Client client;
    private final ClusterService clusterService;
    private final ThreadPool threadPool;

    private final boolean enabled;
    private final TimeValue ttl;
    private final TimeValue linger;

    /**
     * Null means no lease is held. compareAndSet on this keeps concurrent acquire, renew and
     * release replies from clobbering each other's token.
     */
    private final AtomicReference<String> token = new AtomicReference<>();
    private volatile Scheduler.Cancellable scheduled;

    public HeavyWorkLeaseService(Client client, ClusterService clusterService, ThreadPool threadPool) {
        this.client = client;
        this.clusterService = clusterService;
        this.threadPool = threadPool;
        this.enabled = ENABLED.get(clusterService.getSettings());
        this.ttl = TTL.get(clusterService.getSettings());
        this.linger = LINGER.get(clusterService.getSettings());
    }

    @Override
    protected void doStart() {
        // When disabled, nothing is scheduled and doStop finds no token to release.
        if (!enabled) {
            return;
        }
        // Sweep about three times per TTL, but at most once a second, so a
        // single missed beat does not let the lease lapse.
        TimeValue every = TimeValue.timeValueMillis(Math.max(1000, ttl.millis() / 3));
        // With the default 60s TTL this sweeps every 20s. Below a 3s TTL the 1s floor gives fewer
        // than three sweeps per TTL, and below 1s the lease can lapse between sweeps.
        scheduled = threadPool.scheduleWithFixedDelay(this::sweep, every, "generic");
        log.debug("heavy work drain lease active, ttl {} linger {}", ttl, linger);
    }

    @Override
    protected void doStop() {
        if (scheduled != null) {
            scheduled.cancel();
        }
        // Cancelling first stops further sweeps before the held token is released.
        release();
    }

    @Override
    protected void doClose() {}

    /**
     * Runs on each scheduled interval and re-decides whether to take, renew
     * or drop the lease.
     */
    void sweep() {
        try {
            HeavyWorkTracker tracker = HeavyWorkTracker.get();
            Action action = decide(
                tracker.inFlight(),
                tracker.lastFinishedMillis(),
                System.currentTimeMillis(),
                linger.millis(),
                token.get()
            );
            switch (action) {
                case ACQUIRE -> acquire();
                case RENEW -> renew();
                case RELEASE -> release();
                case NOTHING -> {}
            }
        } catch (Exception e) {
            // Any failure is logged here rather than thrown into the scheduler.
            log.warn("heavy work drain lease sweep failed", e);
        }
    }

    /**
     * What to do given the current work and lease state. The node counts as
     * busy while work is in flight or within the linger window after the last
     * piece of work finished.
     */
    static Action decide(int inFlight, long lastFinishedMillis, long nowMillis, long lingerMillis, String heldToken) {
        // A lastFinishedMillis of 0 or less means nothing has finished yet. With linger 15000 and
        // work finished at 100000, the node is busy through now 114999 and idle from 115000.
        boolean busy = inFlight > 0 || (lastFinishedMillis > 0 && nowMillis - lastFinishedMillis < lingerMillis);
        if (busy) {
            // While busy without a token, every sweep sends an acquire, so a slow reply can
            // overlap a second one; acquire gives back the surplus.
            return heldToken == null ? Action.ACQUIRE : Action.RENEW;
        }
        return heldToken == null ? Action.NOTHING : Action.RELEASE;
    }

    private void acquire() {
        String nodeId = clusterService.localNode().getId();
        client.execute(
            AcquireDrainLeaseAction.INSTANCE,
            new AcquireDrainLeaseRequest(Set.of(nodeId), ttl.millis(), "heavy-work:" + nodeId),
            ActionListener.wrap(response -> {
                // A lease answered after the service stopped, or while another acquire already
                // holds one, is given back at once instead of blocking drains until it expires.
                if (lifecycleState() != Lifecycle.State.STARTED || !token.compareAndSet(null, response.token())) {
                    client.execute(ReleaseDrainLeaseAction.INSTANCE, new ReleaseDrainLeaseRequest(response.token()),
                        ActionListener.wrap(released -> {}, e -> log.debug("could not give back a surplus drain lease", e)));
                    return;
                }
                log.debug("took a drain lease while busy: {}", response.token());
            }, e -> log.debug("could not take a drain lease; node stays drainable", e))
        );
    }

    private void renew() {
        String held = token.get();
        if (held == null) {
            return;
        }
        client.execute(
            RenewDrainLeaseAction.INSTANCE,
            new RenewDrainLeaseRequest(held, ttl.millis()),
            ActionListener.wrap(response -> {
                    // A lease that lapsed before this renewal is answered with acknowledged false;
                    // drop its token too, so the next sweep acquires a fresh one.
                    if (!response.isAcknowledged()) {
                        // This clears the token only if it is still the one renewed, so a newer
                        // token taken in the meantime is kept.
                        token.compareAndSet(held, null);
                    }
                    log.trace("renewed drain lease {}", held);
                },
                e -> {
                    // Drop the token so the next sweep acquires a fresh one.
                    log.debug(() -> "could not renew drain lease " + held + "; will take a new one", e);
                    token.compareAndSet(held, null);
                })
        );
    }

    private void release() {
        // The token is cleared before the request, so a failed release leaves the lease in cluster
        // state until it expires, and a second release does nothing.
        String held = token.getAndSet(null);
        if (held == null) {
            return;
        }
        client.execute(
            ReleaseDrainLeaseAction.INSTANCE,
            new ReleaseDrainLeaseRequest(held),
            ActionListener.wrap(response -> log.debug("released drain lease {}", held),
                e -> log.debug(() -> "could not release drain lease " + held + "; it will expire", e))
        );
    }

    String heldToken() {
        return token.get();
    }

    enum Action {
        ACQUIRE, RENEW, RELEASE, NOTHING
    }
}
