package com.norvenia.stubserver;

import com.norvenia.photo.opeapi.OpeApi;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the processing server, under /ope/ of {@link StubServer}.
 * POST /ope/queue (form: app_id, data = the request XML, sign_data = hex HMAC-SHA1 of data under
 * OpeApi.SECRET_KEY, ...) checks the signature and queues the request: {"status":"OK",
 * "request_id":..}. GET /ope/result?request_id= answers {"status":"InProgress"}, then
 * {"status":"OK","result_url":..} or {"status":"Error","error_code":..,"description":..} with the
 * codes of OpeApiException.
 * The job fetches the first input image (http only: the app uploads photos first), crops it to
 * its rectf, applies the operation that the template name holds (invert, grayscale, sepia or
 * mirror; a template named with "variants" answers the result of each of them as variants to
 * pick from, with the first as its result; any other template is unknown), scales it down to result_size and, for a white_mark
 * method, lays a white strip along the bottom. Caricature and avatar methods need a face: an
 * image with no skin-toned pixels is answered with no_face.
 */
public class OpeBackend implements HttpHandler {
    public static final String PREFIX = "/ope/";
    public static final String[] OPERATIONS = {"invert", "grayscale", "sepia", "mirror"};
    /**
     * A template whose name holds this offers the result of each operation as variants.
     */
    public static final String VARIANTS = "variants";

    private final StubServer stub;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "OpeBackend");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong nextRequestId = new AtomicLong(1);
    private final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();

    public OpeBackend(StubServer stub) {
        this.stub = stub;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = StubServer.readParams(exchange);
        if ("queue".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            queue(exchange, params);
        } else if ("result".equals(path)) {
            Map<String, Object> result = results.get(String.valueOf(params.get("request_id")));
            StubServer.sendJson(exchange, result == null ? 404 : 200,
                    result != null ? result : error("not_found", "Unknown request id"));
        } else {
            StubServer.sendJson(exchange, 404, error("not_found", "No such endpoint: " + path));
        }
    }

    private void queue(HttpExchange exchange, Map<String, String> params) throws IOException {
        String data = params.get("data");
        if (!OpeApi.API_KEY.equals(params.get("app_id")) || data == null
                || !sign(data).equals(params.get("sign_data"))) {
            StubServer.sendJson(exchange, 403, error("bad_signature", "Bad application key or signature"));
            return;
        }
        final Document request;
        try {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            StubServer.sendJson(exchange, 200, error("bad_request", "Malformed request: " + e.getMessage()));
            return;
        }
        final String requestId = Long.toString(nextRequestId.getAndIncrement());
        Map<String, Object> inProgress = new LinkedHashMap<>();
        inProgress.put("status", "InProgress");
        results.put(requestId, inProgress);
        executor.execute(() -> results.put(requestId, process(request)));

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "OK");
        answer.put("request_id", requestId);
        StubServer.sendJson(exchange, 200, answer);
    }

    public static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(OpeApi.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> process(Document request) {
        try {
            Element imageUrl = first(request.getDocumentElement(), "image_url");
            if (imageUrl == null) {
                return error(OpeApiException.CODE_IMAGE_URL_NOT_FOUND, "No image_url");
            }
            BufferedImage image = fetch(imageUrl.getTextContent().trim());
            image = crop(image, imageUrl.getAttribute("rectf"));

            NodeList methods = request.getElementsByTagName("method");
            for (int i = 0; i < methods.getLength(); i++) {
                Element method = (Element) methods.item(i);
                String name = text(method, "name");
                if ("white_mark".equals(name)) {
                    image = whiteMark(image);
                    continue;
                }
                if (("caricature".equals(name) || "avatar".equals(name)) && !hasSkinTone(image)) {
                    return error(OpeApiException.CODE_NO_FACE, "No face found");
                }
                String template = text(first(method, "params"), "template_name");
                if (template != null && template.toLowerCase(Locale.US).contains(VARIANTS)) {
                    return variants(image);
                }
                String operation = operationOf(template);
                if (operation == null) {
                    return error(OpeApiException.CODE_NO_SUCH_TEMPLATE, "No such template: " + template);
                }
                image = apply(operation, image);
            }

            String size = text(request.getDocumentElement(), "result_size");
            if (size != null) {
                image = scaleToWidth(image, Integer.parseInt(size));
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", "OK");
            answer.put("result_url", store(image));
            return answer;
        } catch (OpeApiException e) {
            return error(e.code, e.description);
        } catch (Exception e) {
            return error("internal_error", String.valueOf(e));
        }
    }

    /**
     * A template that offers variants: the result of each operation, named by it, to pick from.
     */
    private Map<String, Object> variants(BufferedImage image) throws IOException {
        List<Map<String, Object>> variants = new ArrayList<>();
        for (String operation : OPERATIONS) {
            Map<String, Object> variant = new LinkedHashMap<>();
            variant.put("template_name", operation);
            variant.put("url", store(apply(operation, image)));
            variants.add(variant);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "OK");
        answer.put("result_url", variants.get(0).get("url"));
        answer.put("variants", variants);
        return answer;
    }

    private String store(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return stub.storeFile(out.toByteArray(), "image/png");
    }

    private static Map<String, Object> error(String code, String description) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "Error");
        answer.put("error_code", code);
        answer.put("description", description);
        return answer;
    }

    public static String operationOf(String template) {
        if (template != null) {
            String lower = template.toLowerCase(Locale.US);
            for (String operation : OPERATIONS) {
                if (lower.contains(operation)) {
                    return operation;
                }
            }
        }
        return null;
    }

    private BufferedImage fetch(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new OpeApiException(OpeApiException.CODE_IMAGE_URL_NOT_FOUND, "Not reachable: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new OpeApiException(OpeApiException.CODE_IMAGE_URL_NOT_FOUND,
                        "HTTP " + connection.getResponseCode() + ": " + url);
            }
            BufferedImage read;
            try (InputStream in = connection.getInputStream()) {
                read = ImageIO.read(in);
            }
            if (read == null) {
                throw new OpeApiException(OpeApiException.CODE_BAD_IMAGE, "Not an image: " + url);
            }
            BufferedImage rgb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(read, 0, 0, null);
            g.dispose();
            return rgb;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * rectf is "(left, top, right, bottom)" in 0..1 of the image.
     */
    private static BufferedImage crop(BufferedImage image, String rectf) {
        if (rectf == null || rectf.isEmpty()) {
            return image;
        }
        String[] parts = rectf.replaceAll("[()\\s]", "").split(",");
        float[] r = new float[4];
        try {
            for (int i = 0; i < 4; i++) {
                r[i] = Float.parseFloat(parts[i]);
            }
        } catch (RuntimeException e) {
            throw new OpeApiException(OpeApiException.CODE_INVALID_RECTANGLE, "Bad rectf: " + rectf);
        }
        int left = Math.round(r[0] * image.getWidth());
        int top = Math.round(r[1] * image.getHeight());
        int right = Math.round(r[2] * image.getWidth());
        int bottom = Math.round(r[3] * image.getHeight());
        if (r[0] < 0 || r[1] < 0 || r[2] > 1 || r[3] > 1 || right <= left || bottom <= top) {
            throw new OpeApiException(OpeApiException.CODE_INVALID_RECTANGLE, "Bad rectf: " + rectf);
        }
        return image.getSubimage(left, top, right - left, bottom - top);
    }

    public static BufferedImage apply(String operation, BufferedImage src) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src.getRGB(x, y);
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                switch (operation) {
                    case "invert":
                        dst.setRGB(x, y, rgb(255 - r, 255 - g, 255 - b));
                        break;
                    case "grayscale":
                        int l = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                        dst.setRGB(x, y, rgb(l, l, l));
                        break;
                    case "sepia":
                        dst.setRGB(x, y, rgb((int) (0.393 * r + 0.769 * g + 0.189 * b),
                                (int) (0.349 * r + 0.686 * g + 0.168 * b),
                                (int) (0.272 * r + 0.534 * g + 0.131 * b)));
                        break;
                    case "mirror":
                        dst.setRGB(w - 1 - x, y, c);
                        break;
                    default:
                        throw new IllegalArgumentException(operation);
                }
            }
        }
        return dst;
    }

    private static int rgb(int r, int g, int b) {
        return (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * A rough face check: at least 1% of the pixels have a skin tone.
     */
    private static boolean hasSkinTone(BufferedImage image) {
        long skin = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15) {
                    skin++;
                }
            }
        }
        return skin * 100 >= (long) image.getWidth() * image.getHeight();
    }

    private static BufferedImage whiteMark(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(255, 255, 255, 160));
        int strip = Math.max(1, image.getHeight() / 12);
        g.fillRect(0, image.getHeight() - strip, image.getWidth(), strip);
        g.dispose();
        return image;
    }

    private static BufferedImage scaleToWidth(BufferedImage image, int width) {
        if (width <= 0 || image.getWidth() <= width) {
            return image;
        }
        int height = Math.max(1, Math.round(image.getHeight() * (float) width / image.getWidth()));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    private static Element first(Element parent, String tag) {
        if (parent == null) {
            return null;
        }
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static String text(Element parent, String tag) {
        Node node = first(parent, tag);
        return node == null ? null : node.getTextContent().trim();
    }
}
