package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web banner server, under /banner/ of {@link StubServer}, as
 * WebBannerPreloaderService uses it. HEAD /banner/?placement=P (with the shown history and device
 * info) answers the placement's banner in the "Banner-Id" and "Etag" headers, or 204 when the
 * placement has none; GET /banner/id/ID answers the banner's page with its Etag (the page's
 * SHA-1). Banners are set per placement with setBanner; the query params of each request are kept
 * in order. The app's "server_urls" preference "banner" is set to url(PREFIX).
 */
public class BannerBackend implements HttpHandler {
    public static final String PREFIX = "/banner/";

    private static class Page {
        final String id;
        final byte[] body;
        final String etag;

        Page(String id, byte[] body) {
            this.id = id;
            this.body = body;
            this.etag = sha1(body);
        }
    }

    private final Map<String, Page> byPlacement = new ConcurrentHashMap<>();
    private final Map<String, Page> byId = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /**
     * The banner shown for a placement (html null: none).
     */
    public void setBanner(String placement, String id, String html) {
        if (html == null) {
            Page old = byPlacement.remove(placement);
            if (old != null) {
                byId.remove(old.id);
            }
            return;
        }
        Page page = new Page(id, html.getBytes(StandardCharsets.UTF_8));
        byPlacement.put(placement, page);
        byId.put(id, page);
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
        Map<String, String> params = StubServer.readParams(exchange);
        requests.add(params);
        String rest = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Page page;
        if (rest.startsWith("id/")) {
            page = byId.get(rest.substring("id/".length()));
            if (page == null) {
                StubServer.sendJson(exchange, 404, Collections.singletonMap("error", "No such banner"));
                return;
            }
        } else {
            String placement = params.get("placement");
            page = placement == null ? null : byPlacement.get(placement);
            if (page == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
        }
        exchange.getResponseHeaders().set("Banner-Id", page.id);
        exchange.getResponseHeaders().set("Etag", "\"" + page.etag + "\"");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        if ("HEAD".equals(method)) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        StubServer.send(exchange, 200, page.body);
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
