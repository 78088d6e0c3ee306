package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web combo builder's page, under /combo_builder/ of {@link StubServer}: the
 * deeplink's callback url points here. POST /combo_builder/NAME with a multipart form keeps the
 * field "img_jpg" (the result's url) under NAME and answers {"ok": true}; a post without that field
 * gets 400.
 */
public class ComboBuilderBackend implements HttpHandler {
    public static final String PREFIX = "/combo_builder/";

    private final Map<String, String> received = new ConcurrentHashMap<>();

    /** The "img_jpg" value posted to url(PREFIX + name), or null. */
    public String getPosted(String name) {
        return received.get(name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.sendJson(exchange, 405, Collections.singletonMap("error", "POST only"));
            return;
        }
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String value = type == null ? null
                : formField(new String(StubServer.readBody(exchange), StandardCharsets.UTF_8), type, "img_jpg");
        if (value == null) {
            StubServer.sendJson(exchange, 400, Collections.singletonMap("error", "img_jpg missing"));
            return;
        }
        received.put(name, value);
        StubServer.sendJson(exchange, 200, Collections.singletonMap("ok", true));
    }

    /** A text field of a multipart/form-data body, or null. */
    static String formField(String body, String contentType, String field) {
        int b = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || b < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"" + field + "\"")) {
                continue;
            }
            String value = part.substring(headersEnd + 4);
            return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
        }
        return null;
    }
}
