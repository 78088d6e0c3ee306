package com.norvenia.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the app's backend servers (not served: the processing API now; the REST API,
 * config, banners, event log and image search get their own path prefix later). One
 * com.sun.net.httpserver server on 127.0.0.1, port 0, in the same JVM as the app; the app's base
 * URLs are settings that tests point at {@link #url(String)}. Adding a backend is one line in
 * {@link #start()}.
 * Shared by all backends: POST /upload stores the posted bytes (an image) and answers
 * {"url": ...}; GET or HEAD /files/NAME serves what was stored, DELETE removes it.
 */
public class StubServer {
    public static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final AtomicLong nextFileId = new AtomicLong(1);
    public final EventLogBackend eventLog = new EventLogBackend();
    public final ConfigBackend config = new ConfigBackend();
    public final CompositionBackend composition = new CompositionBackend();
    public final BannerBackend banner = new BannerBackend();
    public final PromoBackend promo = new PromoBackend();
    public final ComboBuilderBackend comboBuilder = new ComboBuilderBackend();
    public final ImageSearchBackend imageSearch = new ImageSearchBackend(this);

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer();
        stub.addHandler("/upload", stub::handleUpload);
        stub.addHandler("/files/", stub::handleFile);
        stub.addHandler(OpeBackend.PREFIX, new OpeBackend(stub));
        stub.addHandler(EventLogBackend.PREFIX, stub.eventLog);
        stub.addHandler(ConfigBackend.PREFIX, stub.config);
        stub.addHandler(CompositionBackend.PREFIX, stub.composition);
        stub.addHandler(BannerBackend.PREFIX, stub.banner);
        stub.addHandler(PromoBackend.PREFIX, stub.promo);
        stub.addHandler(ComboBuilderBackend.PREFIX, stub.comboBuilder);
        stub.addHandler(ImageSearchBackend.PREFIX, stub.imageSearch);
        stub.server.start();
        return stub;
    }

    public void addHandler(String prefix, HttpHandler handler) {
        server.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Throwable t) {
                t.printStackTrace();
                try {
                    sendJson(exchange, 500, Collections.singletonMap("error", String.valueOf(t)));
                } catch (IOException alreadySent) {
                    // the handler had started its answer
                }
            } finally {
                exchange.close();
            }
        });
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Absolute URL of a path on this server, e.g. url("/ope/").
     */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /**
     * Stores bytes under a new name and returns their URL.
     */
    public String storeFile(byte[] bytes, String contentType) {
        String ext = contentType != null && contentType.contains("png") ? ".png"
                : contentType != null && contentType.contains("gif") ? ".gif" : ".jpg";
        String name = "f" + nextFileId.getAndIncrement() + ext;
        files.put(name, bytes);
        fileTypes.put(name, contentType != null ? contentType : "image/jpeg");
        return url("/files/" + name);
    }

    /**
     * The stored bytes behind a URL of this server, or null.
     */
    public byte[] getFile(String url) {
        String prefix = url("/files/");
        return url != null && url.startsWith(prefix) ? files.get(url.substring(prefix.length())) : null;
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            sendJson(exchange, 405, Collections.singletonMap("error", "POST only"));
            return;
        }
        byte[] body = readBody(exchange);
        if (body.length == 0) {
            sendJson(exchange, 400, Collections.singletonMap("error", "empty body"));
            return;
        }
        String url = storeFile(body, exchange.getRequestHeaders().getFirst("Content-Type"));
        sendJson(exchange, 200, Collections.singletonMap("url", url));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            sendJson(exchange, 404, Collections.singletonMap("error", "Not found"));
            return;
        }
        if ("DELETE".equals(exchange.getRequestMethod())) {
            // the user's photos are removed on request (DumpUserPhotosWorker)
            files.remove(name);
            fileTypes.remove(name);
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", fileTypes.get(name));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        send(exchange, 200, bytes);
    }

    // region helpers for the handlers

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Parameters of the query string and, for a form POST, of the body.
     */
    public static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readBody(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    public static void sendJson(HttpExchange exchange, int code, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // endregion
}
