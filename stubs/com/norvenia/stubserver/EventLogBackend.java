package com.norvenia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the analytics event log, under /eventlog/ of {@link StubServer}. The app's
 * VMNorveniaAnalyticProvider sends a batch per GET:
 * /eventlog/?event_num[0]=N&event[0]=NAME&key[0]=value...&event_num[1]=...&common=value...
 * Indexed params belong to their event, the others are shared by the whole batch. Each event is
 * stored with its name ("event"), number ("event_num"), own params and the shared ones, in the
 * order received, and each request's events are kept together as a batch. The app's "server_urls"
 * preference "event_log" is set to "127.0.0.1:PORT/eventlog", with HTTPS off in the debug
 * settings.
 */
public class EventLogBackend implements HttpHandler {
    public static final String PREFIX = "/eventlog/";

    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<List<Map<String, String>>> batches = Collections.synchronizedList(new ArrayList<List<Map<String, String>>>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.sendJson(exchange, 405, Collections.singletonMap("error", "GET only"));
            return;
        }
        TreeMap<Integer, Map<String, String>> batch = new TreeMap<>();
        Map<String, String> shared = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int open = key.lastIndexOf('[');
            if (open > 0 && key.endsWith("]")) {
                int index;
                try {
                    index = Integer.parseInt(key.substring(open + 1, key.length() - 1));
                } catch (NumberFormatException e) {
                    shared.put(key, value);
                    continue;
                }
                batch.computeIfAbsent(index, i -> new LinkedHashMap<>()).put(key.substring(0, open), value);
            } else {
                shared.put(key, value);
            }
        }
        for (Map<String, String> event : batch.values()) {
            if (!event.containsKey("event")) {
                StubServer.sendJson(exchange, 400, Collections.singletonMap("error", "event without name"));
                return;
            }
        }
        for (Map<String, String> event : batch.values()) {
            event.putAll(shared);
            events.add(event);
        }
        batches.add(new ArrayList<>(batch.values()));
        StubServer.sendJson(exchange, 200, Collections.singletonMap("received", batch.size()));
    }

    /**
     * Every event received so far, oldest first.
     */
    public List<Map<String, String>> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /**
     * The events of each request received so far, one list per request, oldest first.
     */
    public List<List<Map<String, String>>> getBatches() {
        synchronized (batches) {
            return new ArrayList<>(batches);
        }
    }

    /**
     * The received events with this name, oldest first.
     */
    public List<Map<String, String>> getEvents(String name) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> event : getEvents()) {
            if (name.equals(event.get("event"))) {
                result.add(event);
            }
        }
        return result;
    }
}
