// Stand-in for the host server's class: the high disk watermark and the bytes it lets a disk use.
package org.opensearch.cluster.routing.allocation;

import io.skylite.core.common.unit.ByteSizeValue;
import io.skylite.core.settings.Setting;

public class DiskThresholdSettings {

    /**
     * No validator is attached here, whereas OpenSearch's setting rejects an unparsable high
     * watermark.
     */
    public static final Setting<String> CLUSTER_ROUTING_ALLOCATION_HIGH_DISK_WATERMARK_SETTING =
        Setting.simpleString("cluster.routing.allocation.disk.watermark.high", "90%", Setting.Property.Dynamic,
            Setting.Property.NodeScope);

    /** A percentage is the share of the disk that may be used; an absolute size is free space to keep. */
    public static long maxUsedBytesForWatermark(String watermark, long totalBytes) {
        String value = watermark.trim();
        if (value.endsWith("%")) {
            double percent;
            try {
                percent = Double.parseDouble(value.substring(0, value.length() - 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("failed to parse watermark [" + watermark + "]", e);
            }
            return (long) (totalBytes * percent / 100.0);
        }
        long keepFree = ByteSizeValue.parseBytesSizeValue(value, CLUSTER_ROUTING_ALLOCATION_HIGH_DISK_WATERMARK_SETTING.getKey())
            .getBytes();
        return Math.max(0, totalBytes - keepFree);
    }
}
