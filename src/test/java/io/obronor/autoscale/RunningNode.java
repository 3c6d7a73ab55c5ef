/*
 * Starts a real node in-process on a temporary directory with a cluster description file and
 * settings, and wraps plain HTTP calls to it. Tests open it with try-with-resources so that close
 * stops the node. Responses keep the raw status and body, and JSON is parsed on each lookup.
 */
package io.obronor.autoscale;

import io.obronor.server.Node;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * A stand-in node started on a free port over a cluster description, with the plugin loaded the way
 * the node loads it, and plain HTTP calls against it.
 */
final class RunningNode implements AutoCloseable {

    record Response(int status, String body) {
        /**
         * Parses the body on every call and caches nothing, so each get re-reads the whole body.
         */
        Map<String, Object> json() throws IOException {
            try (XContentParser parser = new XContentParser(body)) {
                return parser.map();
            }
        }

        @SuppressWarnings("unchecked")
        <T> T get(String dottedPath) throws IOException {
            Object value = json();
            // Walks nested maps one key per dot, so "error.reason" reads reason inside error. A
            // missing key along the way makes the next step throw NullPointerException, a missing
            // last key returns null, and keys that contain dots cannot be reached.
            for (String key : dottedPath.split("\\.")) {
                value = ((Map<String, Object>) value).get(key);
            }
            // The cast is unchecked, so a wrong expected type only fails where the value is used;
            // this is why tests cast JSON integers to Integer.
            return (T) value;
        }
    }

    /** The sample cluster description the README starts the node with. */
    static final Path SAMPLE = Path.of("..", "stubs", "cluster.json");

    private final Node node;

    private RunningNode(Node node) {
        this.node = node;
    }

    static RunningNode sample(Path dir, String... settings) throws IOException {
        return start(dir, Files.readString(SAMPLE), settings);
    }

    static RunningNode start(Path dir, String description, String... settings) throws IOException {
        // The description is always written to cluster.json in dir, so a second start on the same
        // dir overwrites it.
        Path file = dir.resolve("cluster.json");
        Files.writeString(file, description);
        // Port 0 lets the node bind any free port, which each call reads back through node.port();
        // the data path sits under dir, so a restart on the same dir keeps stored state.
        Settings.Builder builder = Settings.builder().put("http.port", "0").put("path.data", dir.resolve("data").toString());
        for (String setting : settings) {
            // Each setting is split at its first '=', so "a=b=c" sets a to "b=c"; a setting with
            // no '=' throws StringIndexOutOfBoundsException.
            builder.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return new RunningNode(new Node(file, builder.build()));
    }

    Response call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + node.port() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, so failure bodies are
        // returned like success bodies instead of raising an exception.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new Response(status, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    Response get(String path) throws IOException {
        return call("GET", path, null);
    }

    @Override
    public void close() {
        node.stop();
    }
}
