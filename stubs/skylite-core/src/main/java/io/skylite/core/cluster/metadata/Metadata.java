// Stand-in for the host server's class: indices, persistent and transient settings, and custom metadata.
package io.skylite.core.cluster.metadata;

import io.skylite.Version;
import io.skylite.core.common.io.stream.NamedWriteable;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.ToXContent;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata {

    public enum XContentContext {
        API, GATEWAY, SNAPSHOT
    }

    public static final EnumSet<XContentContext> ALL_CONTEXTS = EnumSet.allOf(XContentContext.class);

    /** Plugin metadata kept in the cluster state under its writeable name. */
    public interface Custom extends NamedWriteable, ToXContent {
        EnumSet<XContentContext> context();

        Version getMinimalSupportedVersion();
    }

    private final Map<String, IndexMetadata> indices;
    private final Settings persistentSettings;
    private final Settings transientSettings;
    private final Map<String, Custom> customs;

    private Metadata(Map<String, IndexMetadata> indices, Settings persistentSettings, Settings transientSettings,
                     Map<String, Custom> customs) {
        this.indices = Collections.unmodifiableMap(new LinkedHashMap<>(indices));
        this.persistentSettings = persistentSettings;
        this.transientSettings = transientSettings;
        this.customs = Collections.unmodifiableMap(new LinkedHashMap<>(customs));
    }

    public Map<String, IndexMetadata> indices() {
        return indices;
    }

    public IndexMetadata index(String name) {
        return indices.get(name);
    }

    public Settings persistentSettings() {
        return persistentSettings;
    }

    public Settings transientSettings() {
        return transientSettings;
    }

    /** Persistent and transient settings merged; a transient value wins. */
    public Settings settings() {
        return Settings.builder().put(persistentSettings).put(transientSettings).build();
    }

    @SuppressWarnings("unchecked")
    public <T extends Custom> T custom(String type) {
        return (T) customs.get(type);
    }

    public Map<String, Custom> customs() {
        return customs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Metadata metadata) {
        Builder builder = new Builder();
        builder.indices.putAll(metadata.indices);
        builder.persistentSettings = metadata.persistentSettings;
        builder.transientSettings = metadata.transientSettings;
        builder.customs.putAll(metadata.customs);
        return builder;
    }

    public static class Builder {
        private final Map<String, IndexMetadata> indices = new LinkedHashMap<>();
        private Settings persistentSettings = Settings.EMPTY;
        private Settings transientSettings = Settings.EMPTY;
        private final Map<String, Custom> customs = new LinkedHashMap<>();

        public Builder put(IndexMetadata indexMetadata) {
            indices.put(indexMetadata.getIndex().getName(), indexMetadata);
            return this;
        }

        public Builder persistentSettings(Settings settings) {
            persistentSettings = settings;
            return this;
        }

        public Builder transientSettings(Settings settings) {
            transientSettings = settings;
            return this;
        }

        public Builder putCustom(String type, Custom custom) {
            customs.put(type, custom);
            return this;
        }

        public Builder removeCustom(String type) {
            customs.remove(type);
            return this;
        }

        public Metadata build() {
            return new Metadata(indices, persistentSettings, transientSettings, customs);
        }
    }
}
