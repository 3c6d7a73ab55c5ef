// The stand-in node: loads plugins through their module descriptors and serves their REST routes
// over a cluster described in a JSON file. It does the host server's part and no more.
package io.obronor.server;

import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.Plugin;
import io.skylite.common.lifecycle.AbstractLifecycleComponent;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.autoscale.HeavyWorkTracker;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.cluster.ClusterInfoService;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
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
import io.skylite.core.transport.TransportService;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.opensearch.rest.RestController;
import org.opensearch.watcher.ResourceWatcherService;

public final class Node {

    private static final List<String> NODE_SETTINGS = List.of("http.port", "path.data");

    private final List<AbstractLifecycleComponent> lifecycleComponents = new ArrayList<>();
    private final ThreadPool threadPool = new ThreadPool();
    private final RestServer restServer;
    private final int heavyWork;

    /**
     * Usage: {@code Node <cluster description file> [-Ekey=value ...]}. The node runs until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        Path description = null;
        Settings.Builder settings = Settings.builder();
        for (String arg : args) {
            if (arg.startsWith("-E") && arg.contains("=")) {
                settings.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                description = Path.of(arg);
            }
        }
        if (description == null) {
            System.err.println("usage: Node <cluster description file> [-Ekey=value ...]");
            System.exit(2);
        }
        Node node;
        try {
            node = new Node(description, settings.build());
        } catch (IllegalArgumentException e) {
            System.err.println("node failed to start: " + e.getMessage());
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop));
        System.out.println("node started, http on 127.0.0.1:" + node.port());
    }

    public Node(Path descriptionFile, Settings settings) throws IOException {
        List<Plugin> plugins = new ArrayList<>();
        ServiceLoader.load(Plugin.class).forEach(plugins::add);
        checkSettings(settings, plugins);

        List<NamedWriteableRegistry.Entry> writeables = new ArrayList<>();
        List<NamedXContentRegistry.Entry> xContents = new ArrayList<>();
        for (Plugin plugin : plugins) {
            writeables.addAll(plugin.getNamedWriteables());
            xContents.addAll(plugin.getNamedXContent());
        }
        NamedXContentRegistry xContentRegistry = new NamedXContentRegistry(xContents);

        ClusterDescription description = new ClusterDescription(descriptionFile);
        Path dataPath = Path.of(settings.get("path.data", "data"));
        ClusterState initial = restoreGateway(description.state, dataPath, xContentRegistry);
        ClusterService clusterService = new ClusterService(settings, initial, state -> writeGateway(state, dataPath));
        NodeClient client = new NodeClient();
        HostActions.all(description, clusterService).forEach(client::registerAction);

        Map<Class<?>, Object> injectable = new HashMap<>();
        List<Object> known = new ArrayList<>(List.of(new TransportService(), clusterService, threadPool, new ActionFilters(),
            new IndexNameExpressionResolver(), (ClusterInfoService) () -> description.clusterInfo, client));
        NamedWriteableRegistry writeableRegistry = new NamedWriteableRegistry(writeables);
        for (Plugin plugin : plugins) {
            known.addAll(plugin.createComponents(client, clusterService, threadPool, new ResourceWatcherService(),
                new ScriptService(), xContentRegistry, new Environment(), new NodeEnvironment(), writeableRegistry,
                new IndexNameExpressionResolver(), RepositoriesService::new));
        }
        List<RestHandler> restHandlers = new ArrayList<>();
        for (Plugin plugin : plugins) {
            if (plugin instanceof ActionPlugin actionPlugin) {
                for (ActionPlugin.ActionHandler handler : actionPlugin.getActions()) {
                    Object transportAction = build(handler.getTransportAction(), known, injectable);
                    client.registerAction(handler.getAction(), (TransportAction<?, ?>) transportAction);
                }
                restHandlers.addAll(actionPlugin.getRestHandlers(settings, new RestController(), new ClusterSettings(),
                    new IndexScopedSettings(), new SettingsFilter(), new IndexNameExpressionResolver(),
                    () -> clusterService.state().nodes()));
            }
        }

        heavyWork = description.localHeavyWorkInFlight;
        for (int i = 0; i < heavyWork; i++) {
            HeavyWorkTracker.get().started();
        }
        for (Object component : known) {
            if (component instanceof AbstractLifecycleComponent lifecycle) {
                lifecycle.start();
                lifecycleComponents.add(lifecycle);
            }
        }
        restServer = new RestServer(Integer.parseInt(settings.get("http.port", "9200")), restHandlers, client);
    }

    public int port() {
        return restServer.port();
    }

    public void stop() {
        restServer.stop();
        lifecycleComponents.forEach(AbstractLifecycleComponent::stop);
        threadPool.shutdown();
        for (int i = 0; i < heavyWork; i++) {
            HeavyWorkTracker.get().finished();
        }
    }

    /** Every key must be the node's own or a plugin's setting, and every plugin setting must parse. */
    private static void checkSettings(Settings settings, List<Plugin> plugins) {
        Map<String, Setting<?>> registered = new HashMap<>();
        plugins.forEach(p -> p.getSettings().forEach(s -> registered.put(s.getKey(), s)));
        for (String key : settings.keySet()) {
            if (!NODE_SETTINGS.contains(key) && !registered.containsKey(key)) {
                throw new IllegalArgumentException("unknown setting [" + key + "]");
            }
        }
        registered.values().forEach(s -> s.get(settings));
    }

    /** An instance of the type from what the node knows, else the type built once through its @Inject constructor. */
    private static Object build(Class<?> type, List<Object> known, Map<Class<?>, Object> built) {
        for (Object candidate : known) {
            if (type.isInstance(candidate)) {
                return candidate;
            }
        }
        if (built.containsKey(type)) {
            return built.get(type);
        }
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                Object[] args = new Object[parameterTypes.length];
                for (int i = 0; i < args.length; i++) {
                    args[i] = build(parameterTypes[i], known, built);
                }
                try {
                    Object instance = constructor.newInstance(args);
                    built.put(type, instance);
                    return instance;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("could not build [" + type.getName() + "]", e);
                }
            }
        }
        throw new IllegalStateException("nothing to inject for [" + type.getName() + "]");
    }

    private static ClusterState restoreGateway(ClusterState state, Path dataPath, NamedXContentRegistry registry) throws IOException {
        if (!Files.isDirectory(dataPath)) {
            return state;
        }
        Metadata.Builder metadata = Metadata.builder(state.metadata());
        try (Stream<Path> files = Files.list(dataPath)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                String type = file.getFileName().toString().replaceFirst("\\.json$", "");
                try (XContentParser parser = new XContentParser(Files.readString(file, StandardCharsets.UTF_8))) {
                    Metadata.Custom custom = registry.parseNamedObject(Metadata.Custom.class, type, parser);
                    if (custom != null) {
                        metadata.putCustom(type, custom);
                    }
                }
            }
        }
        return ClusterState.builder(state).metadata(metadata).build();
    }

    private static void writeGateway(ClusterState state, Path dataPath) {
        try {
            Files.createDirectories(dataPath);
            List<String> written = new ArrayList<>();
            for (Map.Entry<String, Metadata.Custom> entry : state.metadata().customs().entrySet()) {
                if (entry.getValue().context().contains(Metadata.XContentContext.GATEWAY)) {
                    XContentBuilder builder = new XContentBuilder(false).startObject();
                    entry.getValue().toXContent(builder, ToXContent.EMPTY_PARAMS);
                    Path temp = dataPath.resolve(entry.getKey() + ".json.tmp");
                    Files.writeString(temp, builder.endObject().toJson(), StandardCharsets.UTF_8);
                    Files.move(temp, dataPath.resolve(entry.getKey() + ".json"), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                    written.add(entry.getKey() + ".json");
                }
            }
            try (Stream<Path> files = Files.list(dataPath)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                    if (!written.contains(file.getFileName().toString())) {
                        Files.delete(file);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
