// Part of the stand-in node: serves the plugins' REST handlers over HTTP on 127.0.0.1.
package io.obronor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.skylite.ResourceNotFoundException;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.RestChannel;

final class RestServer {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final List<RestHandler> handlers;
    private final NodeClient client;

    RestServer(int port, List<RestHandler> handlers, NodeClient client) throws IOException {
        this.handlers = handlers;
        this.client = client;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        boolean pretty = params.containsKey("pretty") && !"false".equals(params.get("pretty"));
        Channel channel = new Channel(exchange, pretty);
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String[] path = exchange.getRequestURI().getRawPath().replaceAll("/+$", "").split("/");
            BaseRestHandler match = null;
            int bestLiterals = -1;
            Map<String, String> matchParams = null;
            for (RestHandler handler : handlers) {
                for (RestHandler.Route route : handler.routes()) {
                    String[] template = route.getPath().split("/");
                    if (!route.getMethod().name().equals(method) || template.length != path.length) {
                        continue;
                    }
                    Map<String, String> pathParams = new HashMap<>();
                    int literals = 0;
                    boolean matches = true;
                    for (int i = 0; i < template.length && matches; i++) {
                        if (template[i].startsWith("{") && template[i].endsWith("}")) {
                            pathParams.put(template[i].substring(1, template[i].length() - 1), decode(path[i]));
                        } else {
                            matches = template[i].equals(path[i]);
                            literals++;
                        }
                    }
                    if (matches && literals > bestLiterals) {
                        match = (BaseRestHandler) handler;
                        bestLiterals = literals;
                        matchParams = pathParams;
                    }
                }
            }
            if (match == null) {
                throw new ResourceNotFoundException("no handler found for uri [" + exchange.getRequestURI() + "] and method ["
                    + method + "]");
            }
            params.putAll(matchParams);
            match.handleRequest(new RestRequest(RestRequest.Method.valueOf(method), params, body), channel, client);
        } catch (Exception e) {
            channel.sendFailure(e);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static int status(Exception e) {
        if (e instanceof ClusterBlockException) {
            return 403;
        }
        if (e instanceof ResourceNotFoundException) {
            return 404;
        }
        return e instanceof IllegalArgumentException ? 400 : 500;
    }

    private static final class Channel implements RestChannel {
        private final HttpExchange exchange;
        private final boolean pretty;

        Channel(HttpExchange exchange, boolean pretty) {
            this.exchange = exchange;
            this.pretty = pretty;
        }

        @Override
        public XContentBuilder newBuilder() {
            return new XContentBuilder(pretty);
        }

        @Override
        public void sendResponse(XContentBuilder builder) {
            send(200, builder.toJson());
        }

        @Override
        public void sendFailure(Exception e) {
            String type = e.getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
            int status = status(e);
            try {
                XContentBuilder builder = newBuilder().startObject().startObject("error")
                    .field("type", type).field("reason", String.valueOf(e.getMessage())).endObject()
                    .field("status", status).endObject();
                send(status, builder.toJson());
            } catch (IOException io) {
                throw new UncheckedIOException(io);
            }
        }

        private void send(int status, String json) {
            byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                out.write(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
