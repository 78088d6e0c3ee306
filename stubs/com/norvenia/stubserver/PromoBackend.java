package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the promo backend, under /promo/ of {@link StubServer}: GET /promo/?content_id=N
 * answers the promo of that tab as JSON ({"image_url", "url", "package_name", "pro_sku"}), or 404
 * when it has none. Promos are set with setPromo. The app's "server_urls" preference "promo" is
 * set to url(PREFIX).
 */
public class PromoBackend implements HttpHandler {
    public static final String PREFIX = "/promo/";

    private final Map<String, Map<String, String>> promos = new ConcurrentHashMap<>();

    /**
     * The promo of a tab, e.g. {"image_url": server.url("/files/f1.jpg"), "url": "https://..."}
     * (null: none).
     */
    public void setPromo(int contentId, Map<String, String> promo) {
        if (promo == null) {
            promos.remove(Integer.toString(contentId));
        } else {
            promos.put(Integer.toString(contentId), promo);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.sendJson(exchange, 405, Collections.singletonMap("error", "GET only"));
            return;
        }
        String contentId = StubServer.readParams(exchange).get("content_id");
        Map<String, String> promo = contentId == null ? null : promos.get(contentId);
        if (promo == null) {
            StubServer.sendJson(exchange, 404, Collections.singletonMap("error", "No promo"));
            return;
        }
        StubServer.sendJson(exchange, 200, promo);
    }
}
