/*
 * Turns acquire, release and renew requests into cluster state update tasks that rewrite the
 * DrainLeaseMetadata custom. Each task's outcome reaches an ActionListener once the new state has
 * been processed. Each task reads the current custom and passes it through a DrainLeaseMetadata
 * mutator, using a clock value read inside execute. It then stores the result, or removes the
 * custom when no live leases remain. hasActiveLease reads a given state directly, without
 * submitting a task.
 */
package io.obronor.autoscale.safety.drain;

import io.skylite.common.action.ActionListener;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateUpdateTask;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies drain-lease mutations to cluster state.
 *
 * Every mutation prunes expired leases as a side effect (see
 * DrainLeaseMetadata), so expiry is not a separate sweep: it happens whenever
 * state is written.
 */
public class DrainLeaseService {
    private static final Logger logger = LogManager.getLogger(DrainLeaseService.class);

    private final ClusterService clusterService;

    public DrainLeaseService(ClusterService clusterService) {
        this.clusterService = Objects.requireNonNull(clusterService);
    }

    /**
     * Records a lease covering the given nodes and hands back its token.
     */
    public void acquireLease(Set<String> nodeIds, long ttlMillis, String holder, ActionListener<String> listener) {
        // The token is made before submission, so it can name the task and be handed back without
        // reading the new state.
        String token = UUID.randomUUID().toString();
        // Expiry is fixed at submission, while pruning in execute uses a later clock, so queue
        // time counts against the TTL: with ttlMillis 60000 and a 5 s wait, the stored lease has
        // 55 s left.
        long expiryMillis = System.currentTimeMillis() + ttlMillis;
        DrainLease lease = new DrainLease(token, nodeIds, expiryMillis, holder);

        clusterService.submitStateUpdateTask("acquire-drain-lease-" + token, new ClusterStateUpdateTask() {
            @Override
            public ClusterState execute(ClusterState currentState) {
                DrainLeaseMetadata current = currentState.metadata().custom(DrainLeaseMetadata.TYPE);
                DrainLeaseMetadata updated = DrainLeaseMetadata.putLease(current, lease, System.currentTimeMillis());
                // The custom is always put, since putLease never returns null or an empty
                // instance.
                Metadata.Builder mdBuilder = Metadata.builder(currentState.getMetadata()).putCustom(DrainLeaseMetadata.TYPE, updated);
                return ClusterState.builder(currentState).metadata(mdBuilder).build();
            }

            @Override
            public void onFailure(String source, Exception e) {
                logger.error("failed to acquire drain lease [" + token + "]", e);
                // On failure the generated token is never stored, and the listener gets the
                // exception instead.
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                // The token is reported only after the new state has been processed.
                listener.onResponse(token);
            }
        });
    }

    public void releaseLease(String token, ActionListener<Boolean> listener) {
        clusterService.submitStateUpdateTask("release-drain-lease-" + token, new ClusterStateUpdateTask() {
            @Override
            public ClusterState execute(ClusterState currentState) {
                DrainLeaseMetadata current = currentState.metadata().custom(DrainLeaseMetadata.TYPE);
                DrainLeaseMetadata updated = DrainLeaseMetadata.removeLease(current, token, System.currentTimeMillis());
                Metadata.Builder mdBuilder = Metadata.builder(currentState.getMetadata());
                // removeLease returns null both when no custom existed and when its last live
                // lease went; in both cases the custom is removed.
                if (updated == null) {
                    mdBuilder.removeCustom(DrainLeaseMetadata.TYPE);
                } else {
                    mdBuilder.putCustom(DrainLeaseMetadata.TYPE, updated);
                }
                return ClusterState.builder(currentState).metadata(mdBuilder).build();
            }

            @Override
            public void onFailure(String source, Exception e) {
                logger.error("failed to release drain lease [" + token + "]", e);
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                // Answers true whenever the task succeeds, even if the token was unknown or had
                // already expired.
                listener.onResponse(true);
            }
        });
    }

    /**
     * Pushes a lease's expiry out. Returns false rather than failing when the
     * token is gone.
     */
    public void renewLease(String token, long ttlMillis, ActionListener<Boolean> listener) {
        clusterService.submitStateUpdateTask("renew-drain-lease-" + token, new ClusterStateUpdateTask() {
            @Override
            public ClusterState execute(ClusterState currentState) {
                DrainLeaseMetadata current = currentState.metadata().custom(DrainLeaseMetadata.TYPE);
                long now = System.currentTimeMillis();
                // The new expiry and the pruning share one now read inside execute, so the renewed
                // lease gets the full ttlMillis from when the task runs.
                DrainLeaseMetadata updated = DrainLeaseMetadata.renewLease(current, token, now + ttlMillis, now);
                Metadata.Builder mdBuilder = Metadata.builder(currentState.getMetadata());
                // renewLease returns an empty instance rather than null, so emptiness is checked
                // here to drop the custom.
                if (updated.isEmpty()) {
                    mdBuilder.removeCustom(DrainLeaseMetadata.TYPE);
                } else {
                    mdBuilder.putCustom(DrainLeaseMetadata.TYPE, updated);
                }
                return ClusterState.builder(currentState).metadata(mdBuilder).build();
            }

            @Override
            public void onFailure(String source, Exception e) {
                logger.error("failed to renew drain lease [" + token + "]", e);
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                DrainLeaseMetadata metadata = newState.metadata().custom(DrainLeaseMetadata.TYPE);
                // Read off the new state: a lease that expired at 10000 and is renewed by a task
                // running at 10500 was pruned, so the answer is false.
                listener.onResponse(metadata != null && metadata.getLease(token) != null);
            }
        });
    }

    /**
     * Whether an unexpired lease currently covers the given node, read off a
     * state snapshot rather than a round trip to the master.
     */
    public static boolean hasActiveLease(String nodeId, ClusterState clusterState) {
        DrainLeaseMetadata metadata = clusterState.metadata().custom(DrainLeaseMetadata.TYPE);
        // Uses this node's clock, which may differ from the clock used when the leases were
        // written.
        return metadata != null && metadata.hasActiveLease(nodeId, System.currentTimeMillis());
    }
}
