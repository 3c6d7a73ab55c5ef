// Stand-in for the host server's io.obronor.server module, and the node that loads plugins.
module io.obronor.server {
    requires transitive io.skylite.core;
    requires org.apache.logging.log4j;
    requires jdk.httpserver;

    exports io.obronor.plugins;
    exports io.obronor.server;
    exports io.obronor.action.admin.cluster.node.tenantload;
    exports org.opensearch.rest;
    exports org.opensearch.rest.action;
    exports org.opensearch.watcher;
    exports org.opensearch.indices;
    exports org.opensearch.cluster.routing.allocation;

    uses io.obronor.plugins.Plugin;
}
