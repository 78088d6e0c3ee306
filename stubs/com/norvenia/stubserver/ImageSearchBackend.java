package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web image search server, under /image_search/ of {@link StubServer}, as
 * client.ImageSearchAPI calls it. A test puts images there with addImage (the tab they belong
 * to and their words); the image is stored in the server's files with a thumbnail of at most
 * THUMBNAIL_SIZE px and its average colour as accent.
 * GET /image_search/search?tab=T&q=Q&offset=N&count=M answers {"value": [{"thumbnailUrl",
 * "contentUrl", "accentColor"}], "social_account": ...}: the tab's images, in the order they were
 * put, that carry every word of the query (case-insensitive), from offset on, at most count of
 * them; "social_account" is the account set for the query with setSocialAccount, if any.
 * GET /image_search/tags?tab=T answers [{"tag": ...}]: the words of the tab's images, those carried
 * by most images first. The app's "server_urls" preference "image_search" is set to url(PREFIX).
 */
public class ImageSearchBackend implements HttpHandler {
    public static final String PREFIX = "/image_search/";
    public static final int THUMBNAIL_SIZE = 200;
    /**
     * Page size when the request names none.
     */
    public static final int DEFAULT_COUNT = 50;

    private static class Image {
        final String tab;
        final Set<String> words;
        final Map<String, String> item = new LinkedHashMap<>();

        Image(String tab, Set<String> words) {
            this.tab = tab;
            this.words = words;
        }
    }

    private final StubServer stub;
    private final List<Image> images = Collections.synchronizedList(new ArrayList<Image>());
    private final Map<String, String> socialAccounts = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public ImageSearchBackend(StubServer stub) {
        this.stub = stub;
    }

    /**
     * Holds an image (JPEG or PNG bytes) of a tab under its words; returns its content URL.
     */
    public String addImage(String tab, byte[] bytes, String... words) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            throw new IOException("Not an image");
        }
        Image image = new Image(tab, new LinkedHashSet<>(splitWords(String.join(" ", words))));
        image.item.put("thumbnailUrl", stub.storeFile(thumbnail(source), "image/jpeg"));
        image.item.put("contentUrl", stub.storeFile(bytes, bytes.length > 1 && bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg"));
        image.item.put("accentColor", accentColor(source));
        images.add(image);
        return image.item.get("contentUrl");
    }

    /**
     * The social account answered with the results of a query (the celebrity searched for).
     */
    public void setSocialAccount(String query, String account) {
        socialAccounts.put(String.join(" ", splitWords(query)), account);
    }

    /**
     * Forgets all images and accounts.
     */
    public void clear() {
        images.clear();
        socialAccounts.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.sendJson(exchange, 405, Collections.singletonMap("error", "GET only"));
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StubServer.readParams(exchange);
        String tab = params.get("tab");
        if ("search".equals(path)) {
            search(exchange, tab, params);
        } else if ("tags".equals(path)) {
            tags(exchange, tab);
        } else {
            StubServer.sendJson(exchange, 404, Collections.singletonMap("error", "Not found"));
        }
    }

    private void search(HttpExchange exchange, String tab, Map<String, String> params) throws IOException {
        List<String> query = splitWords(params.get("q"));
        int offset;
        int count;
        try {
            offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
            count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : DEFAULT_COUNT;
        } catch (NumberFormatException e) {
            StubServer.sendJson(exchange, 400, Collections.singletonMap("error", "Bad offset or count"));
            return;
        }
        if (query.isEmpty() || offset < 0 || count <= 0) {
            StubServer.sendJson(exchange, 400, Collections.singletonMap("error", "Bad query"));
            return;
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Image image : snapshot()) {
            if (image.tab.equals(tab) && image.words.containsAll(query)) {
                found.add(image.item);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("value", found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size())));
        result.put("social_account", socialAccounts.get(String.join(" ", query)));
        StubServer.sendJson(exchange, 200, result);
    }

    private void tags(HttpExchange exchange, String tab) throws IOException {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Image image : snapshot()) {
            if (image.tab.equals(tab)) {
                for (String word : image.words) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        List<String> words = new ArrayList<>(counts.keySet());
        // a stable sort: words carried by as many images keep the order they were first put in
        words.sort((a, b) -> counts.get(b) - counts.get(a));
        List<Map<String, String>> tags = new ArrayList<>();
        for (String word : words) {
            tags.add(Collections.singletonMap("tag", word));
        }
        StubServer.sendJson(exchange, 200, tags);
    }

    private List<Image> snapshot() {
        synchronized (images) {
            return new ArrayList<>(images);
        }
    }

    private static List<String> splitWords(String text) {
        if (text == null) {
            return Collections.emptyList();
        }
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    private static byte[] thumbnail(BufferedImage source) throws IOException {
        double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The average colour of the image as hex RGB without '#', e.g. "FF0000".
     */
    private static String accentColor(BufferedImage image) {
        long r = 0;
        long g = 0;
        long b = 0;
        long n = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        return String.format(Locale.ROOT, "%02X%02X%02X", r / n, g / n, b / n);
    }
}
