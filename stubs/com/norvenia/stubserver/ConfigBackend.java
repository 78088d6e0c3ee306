package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the config server, under /config/ of {@link StubServer}. It answers the app's
 * config check (CheckNewConfigService: HEAD, device info in the query) with the current config
 * version in the "config_id" header, and the config sync (SyncConfigService: GET) with the config
 * document: that version as its rules, the settings a test set (none by default) and the effect
 * categories "effects" and "constructor_effects", each with one template per operation of
 * {@link OpeBackend}. The query params of each request are kept in order. The app's
 * "server_urls" preference "config" is set to url(PREFIX).
 */
public class ConfigBackend implements HttpHandler {
    public static final String PREFIX = "/config/";

    private volatile String version = "default";
    private volatile Object settings;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public void setVersion(String version) {
        this.version = version;
    }

    /** The "settings" of the served config (any Gson-serializable tree); null serves none. */
    public void setSettings(Object settings) {
        this.settings = settings;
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
        if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("rules", Collections.singletonMap("version", version));
        if (settings != null) {
            config.put("settings", settings);
        }
        List<Object> categories = new ArrayList<>();
        String[] legacyIds = {"effects", "constructor_effects"};
        for (int c = 0; c < legacyIds.length; c++) {
            List<Object> templates = new ArrayList<>();
            for (int t = 0; t < OpeBackend.OPERATIONS.length; t++) {
                Map<String, Object> template = new LinkedHashMap<>();
                template.put("id", 1000 + t);
                template.put("title", OpeBackend.OPERATIONS[t]);
                template.put("legacy_id", OpeBackend.OPERATIONS[t]);
                template.put("max_photos", 1);
                template.put("version", 1);
                templates.add(template);
            }
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("id", c + 1);
            category.put("legacy_id", legacyIds[c]);
            category.put("title", legacyIds[c]);
            category.put("templates", templates);
            categories.add(category);
        }
        config.put("categories", categories);
        StubServer.sendJson(exchange, 200, config);
    }
}
