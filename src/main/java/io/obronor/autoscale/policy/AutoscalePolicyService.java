package io.obronor.autoscale.policy;

import io.skylite.common.action.ActionListener;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.cluster.state.ClusterStateUpdateTask;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master-node service for CRUD operations on {@link AutoscalePolicy} instances
 * stored in cluster state {@code Metadata.custom("autoscale")}.
 */
public class AutoscalePolicyService {

    private static final Logger logger = LogManager.getLogger(AutoscalePolicyService.class);

    private final ClusterService clusterService;

    public AutoscalePolicyService(ClusterService clusterService) {
        this.clusterService = Objects.requireNonNull(clusterService);
    }

    /**
     * Create or update a policy in cluster state.
     * This is an asynchronous operation -- submits a cluster state update task.
     */
    public void putPolicy(final AutoscalePolicy policy, final ActionListener<Boolean> listener) {
        // The task source embeds the policy name, which makes each put identifiable in
        // cluster-state task logs.
        clusterService.submitStateUpdateTask("put-autoscale-policy-" + policy.name(), new ClusterStateUpdateTask() {

            @Override
            public ClusterState execute(ClusterState currentState) {
                // Null when no autoscale custom exists yet, so AutoscaleMetadata.putPolicy
                // receives null on the first put.
                AutoscaleMetadata current = currentState.metadata().custom(AutoscaleMetadata.TYPE);
                AutoscaleMetadata updated = AutoscaleMetadata.putPolicy(current, policy);

                Metadata.Builder mdBuilder = Metadata.builder(currentState.getMetadata())
                        .putCustom(AutoscaleMetadata.TYPE, updated);

                // Only the autoscale custom is replaced; all other metadata is carried over from
                // the current state by the builder.
                return ClusterState.builder(currentState).metadata(mdBuilder).build();
            }

            @Override
            public void onFailure(String source, Exception e) {
                logger.error("failed to put autoscale policy [" + policy.name() + "]", e);
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                // Always responds true once the new state is processed; the result carries no sign
                // of whether the policy already existed.
                listener.onResponse(true);
            }
        });
    }

    /**
     * Delete a policy from cluster state by name.
     * This is an asynchronous operation -- submits a cluster state update task.
     */
    public void deletePolicy(final String policyName, final ActionListener<Boolean> listener) {
        clusterService.submitStateUpdateTask("delete-autoscale-policy-" + policyName, new ClusterStateUpdateTask() {

            @Override
            public ClusterState execute(ClusterState currentState) {
                // Null here when no policy was ever stored; AutoscaleMetadata.deletePolicy
                // receives it as is.
                AutoscaleMetadata current = currentState.metadata().custom(AutoscaleMetadata.TYPE);
                AutoscaleMetadata updated = AutoscaleMetadata.deletePolicy(current, policyName);

                Metadata.Builder mdBuilder = Metadata.builder(currentState.getMetadata())
                        .putCustom(AutoscaleMetadata.TYPE, updated);

                return ClusterState.builder(currentState).metadata(mdBuilder).build();
            }

            @Override
            public void onFailure(String source, Exception e) {
                logger.error("failed to delete autoscale policy [" + policyName + "]", e);
                listener.onFailure(e);
            }

            @Override
            public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
                listener.onResponse(true);
            }
        });
    }

    /**
     * Get a policy by name from an already-loaded cluster state.
     */
    public AutoscalePolicy getPolicy(String name, ClusterState clusterState) {
        // Reads a caller-supplied state without submitting a task, so the result reflects that
        // snapshot only.
        AutoscaleMetadata metadata = clusterState.metadata().custom(AutoscaleMetadata.TYPE);
        return metadata == null ? null : metadata.getPolicy(name);
    }

    /**
     * Get all policies from an already-loaded cluster state.
     */
    public Map<String, AutoscalePolicy> getAllPolicies(ClusterState clusterState) {
        AutoscaleMetadata metadata = clusterState.metadata().custom(AutoscaleMetadata.TYPE);
        // Returns an empty map, not null, when no autoscale metadata exists.
        return metadata == null ? Collections.emptyMap() : metadata.getPolicies();
    }
}
