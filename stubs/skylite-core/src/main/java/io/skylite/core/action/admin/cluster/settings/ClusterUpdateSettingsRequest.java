// Stand-in for the host server's class: transient and persistent settings to merge into the cluster's.
package io.skylite.core.action.admin.cluster.settings;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.clustermanager.AcknowledgedRequest;
import io.skylite.core.settings.Settings;

public class ClusterUpdateSettingsRequest extends AcknowledgedRequest<ClusterUpdateSettingsRequest> {

    private Settings transientSettings = Settings.EMPTY;
    private Settings persistentSettings = Settings.EMPTY;

    public ClusterUpdateSettingsRequest transientSettings(Settings settings) {
        this.transientSettings = settings;
        return this;
    }

    public ClusterUpdateSettingsRequest persistentSettings(Settings settings) {
        this.persistentSettings = settings;
        return this;
    }

    public Settings transientSettings() {
        return transientSettings;
    }

    public Settings persistentSettings() {
        return persistentSettings;
    }

    @Override
    public ActionRequestValidationException validate() {
        return null;
    }
}
