/**
 * Declares the autoscale module's dependencies on the server, core, common and logging modules,
 * and exports the autoscale packages listed below.
 */
module io.obronor.autoscale {
    requires io.obronor.server;
    requires io.skylite.core;
    requires io.skylite.common;
    requires org.apache.logging.log4j;

    exports io.obronor.autoscale;
    exports io.obronor.autoscale.action.capacity;
    exports io.obronor.autoscale.action.policy;
    exports io.obronor.autoscale.action.drain;
    exports io.obronor.autoscale.action.safety;
    exports io.obronor.autoscale.capacity;
    exports io.obronor.autoscale.decider;
    exports io.obronor.autoscale.policy;
    exports io.obronor.autoscale.rest;
    exports io.obronor.autoscale.safety;
    exports io.obronor.autoscale.safety.drain;

    // Makes AutoscaleModulePlugin discoverable through ServiceLoader as an implementation of
    // Plugin.
    provides io.obronor.plugins.Plugin with io.obronor.autoscale.AutoscaleModulePlugin;
}
