package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the config server, under /config/ of {@link StubServer}. It answers the app's
 * config check (CheckNewConfigService: HEAD, device info in the query) with the current config
 * version in the "config_id" header, and the config sync (SyncConfigService: GET) with the config
 * document: that version as its rules, the settings a test set (none by default) and the effect
 * categories "effects" and "constructor_effects", each with one template per operation of
 * {@link OpeBackend}, one for two photos (its operation on the first) and one that offers the
 * operations as variants. Each template's preview, GET PREFIX + "preview/" + its legacy id, is a
 * sample picture (orange | blue) with its operation applied (a variants template: the first, its
 * result). The query params of each config request are kept in order. The app's "server_urls"
 * preference "config" is set to url(PREFIX).
 */
public class ConfigBackend implements HttpHandler {
    public static final String PREFIX = "/config/";
    private static final String PREVIEW = "preview/";
    public static final String TWO_PHOTOS = "two_photos_invert";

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
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        if (path.startsWith(PREVIEW)) {
            String template = path.substring(PREVIEW.length());
            if (!templates().contains(template)) {
                StubServer.sendJson(exchange, 404, Collections.singletonMap("error", "No such template: " + template));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            StubServer.send(exchange, 200, preview(template));
            return;
        }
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
            List<String> names = templates();
            for (int t = 0; t < names.size(); t++) {
                Map<String, Object> template = new LinkedHashMap<>();
                template.put("id", 1000 + t);
                template.put("title", names.get(t));
                template.put("legacy_id", names.get(t));
                template.put("max_photos", TWO_PHOTOS.equals(names.get(t)) ? 2 : 1);
                template.put("version", 1);
                template.put("preview", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()
                        + PREFIX + PREVIEW + names.get(t));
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

    /** The legacy ids of the templates of each category. */
    private static List<String> templates() {
        List<String> names = new ArrayList<>(Arrays.asList(OpeBackend.OPERATIONS));
        names.add(TWO_PHOTOS);
        names.add(OpeBackend.VARIANTS);
        return names;
    }

    private static byte[] preview(String template) throws IOException {
        String operation = OpeBackend.operationOf(template);
        BufferedImage sample = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sample.createGraphics();
        g.setColor(new Color(230, 150, 120));
        g.fillRect(0, 0, 48, 96);
        g.setColor(new Color(20, 40, 200));
        g.fillRect(48, 0, 48, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(OpeBackend.apply(operation != null ? operation : OpeBackend.OPERATIONS[0], sample), "png", out);
        return out.toByteArray();
    }
}
