// Stand-in for the host server's io.skylite.core module.
module io.skylite.core {
    requires transitive io.skylite.common;
    requires com.fasterxml.jackson.core;

    exports io.skylite;
    exports io.skylite.core;
    exports io.skylite.core.action;
    exports io.skylite.core.action.admin.cluster.node.info;
    exports io.skylite.core.action.admin.cluster.node.stats;
    exports io.skylite.core.action.admin.cluster.settings;
    exports io.skylite.core.action.clustermanager;
    exports io.skylite.core.action.support;
    exports io.skylite.core.action.support.clustermanager;
    exports io.skylite.core.autoscale;
    exports io.skylite.core.client;
    exports io.skylite.core.client.node;
    exports io.skylite.core.cluster;
    exports io.skylite.core.cluster.block;
    exports io.skylite.core.cluster.metadata;
    exports io.skylite.core.cluster.node;
    exports io.skylite.core.cluster.routing;
    exports io.skylite.core.cluster.service;
    exports io.skylite.core.cluster.state;
    exports io.skylite.core.common;
    exports io.skylite.core.common.inject;
    exports io.skylite.core.common.io.stream;
    exports io.skylite.core.common.unit;
    exports io.skylite.core.env;
    exports io.skylite.core.index;
    exports io.skylite.core.index.pressure;
    exports io.skylite.core.index.shard;
    exports io.skylite.core.monitor.jvm;
    exports io.skylite.core.monitor.os;
    exports io.skylite.core.repositories;
    exports io.skylite.core.rest;
    exports io.skylite.core.script;
    exports io.skylite.core.settings;
    exports io.skylite.core.tasks;
    exports io.skylite.core.threadpool;
    exports io.skylite.core.transport;
    exports io.skylite.core.xcontent;
}
