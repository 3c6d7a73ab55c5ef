// Stand-in for the host server's class: the cluster-wide shard limit per node.
package org.opensearch.indices;

import io.skylite.core.settings.Setting;

public class ShardLimitValidator {

    public static final Setting<Integer> SETTING_CLUSTER_MAX_SHARDS_PER_NODE =
        Setting.intSetting("cluster.max_shards_per_node", 1000, 1, Setting.Property.Dynamic, Setting.Property.NodeScope);
}
