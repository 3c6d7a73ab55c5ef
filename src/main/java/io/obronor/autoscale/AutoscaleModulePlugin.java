/*
 * Wires the autoscale module into the node. It declares how the module's custom cluster metadata
 * is read from the wire and from XContent, maps eleven transport action types to their handler
 * classes, and exposes eleven REST handlers. The framework calls these hooks, and createComponents
 * is the only one that builds state. It constructs a capacity service over seven deciders, plus
 * safety, policy, drain-lease and heavy-work-lease services, and returns them as node components.
 * The policy and drain-lease services share the node's ClusterService. The heavy-work-lease
 * service also gets the client and thread pool, and it supplies the plugin's settings.
 */
package io.obronor.autoscale;

import io.obronor.autoscale.action.capacity.GetAutoscaleCapacityAction;
import io.obronor.autoscale.action.capacity.TransportGetAutoscaleCapacityAction;
import io.obronor.autoscale.action.drain.AcquireDrainLeaseAction;
import io.obronor.autoscale.action.drain.CancelDrainAction;
import io.obronor.autoscale.action.drain.DrainNodeAction;
import io.obronor.autoscale.action.drain.GetDrainStatusAction;
import io.obronor.autoscale.action.drain.ReleaseDrainLeaseAction;
import io.obronor.autoscale.action.drain.RenewDrainLeaseAction;
import io.obronor.autoscale.action.drain.TransportAcquireDrainLeaseAction;
import io.obronor.autoscale.action.drain.TransportCancelDrainAction;
import io.obronor.autoscale.action.drain.TransportDrainNodeAction;
import io.obronor.autoscale.action.drain.TransportGetDrainStatusAction;
import io.obronor.autoscale.action.drain.TransportReleaseDrainLeaseAction;
import io.obronor.autoscale.action.drain.TransportRenewDrainLeaseAction;
import io.obronor.autoscale.action.policy.DeleteAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.GetAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.PutAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.TransportDeleteAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.TransportGetAutoscalePolicyAction;
import io.obronor.autoscale.action.policy.TransportPutAutoscalePolicyAction;
import io.obronor.autoscale.action.safety.AutoscaleSafetyCheckAction;
import io.obronor.autoscale.action.safety.TransportAutoscaleSafetyCheckAction;
import io.obronor.autoscale.capacity.AutoscaleCapacityService;
import io.obronor.autoscale.capacity.AutoscaleDeciderService;
import io.obronor.autoscale.decider.ClusterManagerCapacityDecider;
import io.obronor.autoscale.decider.HeapPressureDecider;
import io.obronor.autoscale.decider.IdleIndexDecider;
import io.obronor.autoscale.decider.IngestPressureDecider;
import io.obronor.autoscale.decider.SearchLoadDecider;
import io.obronor.autoscale.decider.ShardBalanceDecider;
import io.obronor.autoscale.decider.StorageDecider;
import io.obronor.autoscale.policy.AutoscaleMetadata;
import io.obronor.autoscale.policy.AutoscalePolicyService;
import io.obronor.autoscale.rest.RestAcquireDrainLeaseAction;
import io.obronor.autoscale.rest.RestAutoscaleSafetyCheckAction;
import io.obronor.autoscale.rest.RestCancelDrainAction;
import io.obronor.autoscale.rest.RestDeleteAutoscalePolicyAction;
import io.obronor.autoscale.rest.RestDrainNodeAction;
import io.obronor.autoscale.rest.RestGetAutoscaleCapacityAction;
import io.obronor.autoscale.rest.RestGetAutoscalePolicyAction;
import io.obronor.autoscale.rest.RestGetDrainStatusAction;
import io.obronor.autoscale.rest.RestPutAutoscalePolicyAction;
import io.obronor.autoscale.rest.RestReleaseDrainLeaseAction;
import io.obronor.autoscale.rest.RestRenewDrainLeaseAction;
import io.obronor.autoscale.safety.AutoscaleSafetyService;
import io.obronor.autoscale.safety.drain.DrainLeaseMetadata;
import io.obronor.autoscale.safety.drain.DrainLeaseService;
import io.obronor.autoscale.safety.drain.HeavyWorkLeaseService;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.skylite.core.ParseField;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.opensearch.rest.RestController;
import org.opensearch.watcher.ResourceWatcherService;

/**
 * Plugin module for Obronor Autoscale.
 *
 * <p>Registers autoscale policy/capacity transport actions as
 * {@link ActionPlugin.ActionHandler} entries, plus all autoscale components,
 * metadata serialization, and REST handlers.</p>
 */
public class AutoscaleModulePlugin extends Plugin implements ActionPlugin {

    /**
     * Assigned only in createComponents, so this field and the four below stay null until the
     * framework calls it; each one is also returned as a component.
     */
    private AutoscaleCapacityService capacityService;
    private AutoscaleSafetyService safetyService;
    private AutoscalePolicyService policyService;
    /**
     * Built with only the cluster service, like the policy service; both hold the same
     * ClusterService instance that was passed to createComponents.
     */
    private DrainLeaseService drainLeaseService;
    /**
     * The only service here that also receives the client and thread pool, and the source of every
     * setting that getSettings returns.
     */
    private HeavyWorkLeaseService heavyWorkLeaseService;

    // -----------------------------------------------------------------------
    //  Serialization: NamedWriteables and NamedXContent
    // -----------------------------------------------------------------------

    @Override
    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        // Each custom metadata type needs two readers under the same name. One builds the full
        // object (Metadata.Custom) and one builds an incremental diff (NamedDiff), because cluster
        // state can reach other nodes either whole or as a diff. The name on the stream is the
        // TYPE constant, so a receiving node finds the reader only if the metadata object writes
        // that same name.
        return List.of(
            new NamedWriteableRegistry.Entry(
                Metadata.Custom.class, AutoscaleMetadata.TYPE, AutoscaleMetadata::new),
            new NamedWriteableRegistry.Entry(
                NamedDiff.class, AutoscaleMetadata.TYPE, AutoscaleMetadata::readDiffFrom),
            new NamedWriteableRegistry.Entry(
                Metadata.Custom.class, DrainLeaseMetadata.TYPE,
                DrainLeaseMetadata::new),
            new NamedWriteableRegistry.Entry(
                NamedDiff.class, DrainLeaseMetadata.TYPE,
                DrainLeaseMetadata::readDiffFrom)
        );
    }

    /**
     * Registers AutoscaleMetadata.TYPE as a parseable Metadata.Custom section, so an XContent
     * metadata document containing a field with that name is handed to
     * AutoscaleMetadata.fromXContent.
     */
    @Override
    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        // The entry is keyed by a ParseField built from the same TYPE string used for the wire
        // registration above; the lambda casts the registry's parser argument to XContentParser
        // before delegating.
        return List.of(
            new NamedXContentRegistry.Entry(
                Metadata.Custom.class,
                new ParseField(AutoscaleMetadata.TYPE),
                parser -> AutoscaleMetadata.fromXContent((XContentParser) parser)
            )
        );
    }

    // -----------------------------------------------------------------------
    //  Actions
    // -----------------------------------------------------------------------

    @Override
    public List<ActionHandler> getActions() {
        // Each ActionHandler pairs an action type singleton with the transport class that executes
        // it; the singleton's NAME is the transport action name, for capacity
        // cluster:monitor/autoscale/capacity. The class is passed rather than an instance, so the
        // node creates it and supplies its constructor dependencies, including components returned
        // from createComponents. An action type left out of this list has no handler on this node,
        // so calls to its name fail.
        return List.of(
            new ActionHandler(
                PutAutoscalePolicyAction.INSTANCE,
                TransportPutAutoscalePolicyAction.class
            ),
            new ActionHandler(
                GetAutoscalePolicyAction.INSTANCE,
                TransportGetAutoscalePolicyAction.class
            ),
            new ActionHandler(
                DeleteAutoscalePolicyAction.INSTANCE,
                TransportDeleteAutoscalePolicyAction.class
            ),
            new ActionHandler(
                GetAutoscaleCapacityAction.INSTANCE,
                TransportGetAutoscaleCapacityAction.class
            ),
            new ActionHandler(
                AutoscaleSafetyCheckAction.INSTANCE,
                TransportAutoscaleSafetyCheckAction.class
            ),
            new ActionHandler(
                DrainNodeAction.INSTANCE,
                TransportDrainNodeAction.class
            ),
            new ActionHandler(
                GetDrainStatusAction.INSTANCE,
                TransportGetDrainStatusAction.class
            ),
            new ActionHandler(
                CancelDrainAction.INSTANCE,
                TransportCancelDrainAction.class
            ),
            new ActionHandler(
                AcquireDrainLeaseAction.INSTANCE,
                TransportAcquireDrainLeaseAction.class
            ),
            new ActionHandler(
                ReleaseDrainLeaseAction.INSTANCE,
                TransportReleaseDrainLeaseAction.class
            ),
            new ActionHandler(
                RenewDrainLeaseAction.INSTANCE,
                TransportRenewDrainLeaseAction.class
            )
        );
    }

    // -----------------------------------------------------------------------
    //  REST
    // -----------------------------------------------------------------------

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
                                             ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings,
                                             SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // None of the arguments are passed on: all eleven handlers use no-argument constructors,
        // so none of them holds the settings, the controller or the node supplier from this call.
        return List.of(
            new RestPutAutoscalePolicyAction(),
            new RestGetAutoscalePolicyAction(),
            new RestDeleteAutoscalePolicyAction(),
            new RestGetAutoscaleCapacityAction(),
            new RestAutoscaleSafetyCheckAction(),
            new RestDrainNodeAction(),
            new RestGetDrainStatusAction(),
            new RestCancelDrainAction(),
            new RestAcquireDrainLeaseAction(),
            new RestReleaseDrainLeaseAction(),
            new RestRenewDrainLeaseAction()
        );
    }

    // -----------------------------------------------------------------------
    //  Components
    // -----------------------------------------------------------------------


    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService,
                                               ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService,
                                               ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry,
                                               Environment environment,
                                               NodeEnvironment nodeEnvironment,
                                               NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Initialize capacity service with built-in deciders
        List<AutoscaleDeciderService> deciders = new ArrayList<>();
        // All seven deciders are built with no arguments, so none of them receives the cluster
        // service, client or settings at construction; they are added in a fixed order and handed
        // to the capacity service as one list.
        deciders.add(new StorageDecider());
        deciders.add(new SearchLoadDecider());
        deciders.add(new IngestPressureDecider());
        deciders.add(new HeapPressureDecider());
        deciders.add(new ShardBalanceDecider());
        deciders.add(new IdleIndexDecider());
        deciders.add(new ClusterManagerCapacityDecider());
        // The capacity service is the only holder of the decider list, so a new decider takes part
        // only if it is added to the list above before this line.
        capacityService = new AutoscaleCapacityService(deciders);

        // Initialize safety service
        safetyService = new AutoscaleSafetyService();

        // Initialize policy service
        policyService = new AutoscalePolicyService(clusterService);

        // Initialize drain lease service
        drainLeaseService = new DrainLeaseService(clusterService);

        // Initialize heavy work lease service
        heavyWorkLeaseService = new HeavyWorkLeaseService(
            client, clusterService, threadPool);

        // Returning the services registers them as node components, which is how the transport
        // classes named in getActions can be given them; a service built here but left out of this
        // list would be reachable only through this plugin's fields.
        return List.of(capacityService, safetyService, policyService,
                        drainLeaseService, heavyWorkLeaseService);
    }

    /**
     * Declaring settings lets the node accept those keys; in this plugin every declared setting
     * comes from the heavy-work-lease service.
     */
    @Override
    public List<Setting<?>> getSettings() {
        // The list comes from a static method, so it is available before createComponents has
        // built the service instance.
        return HeavyWorkLeaseService.settings();
    }
}
