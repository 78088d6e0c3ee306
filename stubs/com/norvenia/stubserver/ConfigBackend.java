package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the config server, under /config/ of {@link StubServer}. It answers the app's
 * config check (CheckNewConfigService: HEAD, device info in the query) with the current config
 * version in the "config_id" header. The query params of each request are kept in order. The
 * app's "server_urls" preference "config" is set to url(PREFIX).
 */
public class ConfigBackend implements HttpHandler {
    public static final String PREFIX = "/config/";

    private volatile String version = "default";
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void setVersion(String version) {
        this.version = version;
    }

    public List<Map<String, String>> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            StubServer.sendJson(exchange, 405, Collections.singletonMap("error", "GET or HEAD only"));
            return;
        }
        requests.add(StubServer.readParams(exchange));
        exchange.getResponseHeaders().set("config_id", version);
        exchange.sendResponseHeaders(200, -1);
    }
}
