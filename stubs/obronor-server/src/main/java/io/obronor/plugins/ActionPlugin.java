// Stand-in for the host server's interface: a plugin that adds transport actions and REST handlers.
package io.obronor.plugins;

import io.skylite.core.action.ActionType;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;

import java.util.List;
import java.util.function.Supplier;

import org.opensearch.rest.RestController;

public interface ActionPlugin {

    default List<ActionHandler> getActions() {
        return List.of();
    }

    default List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                              IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of();
    }

    /** An action type and the transport class the node builds to answer it. */
    final class ActionHandler {
        private final ActionType<?> action;
        private final Class<?> transportAction;

        public ActionHandler(ActionType<?> action, Class<?> transportAction) {
            this.action = action;
            this.transportAction = transportAction;
        }

        public ActionType<?> getAction() {
            return action;
        }

        public Class<?> getTransportAction() {
            return transportAction;
        }
    }
}
