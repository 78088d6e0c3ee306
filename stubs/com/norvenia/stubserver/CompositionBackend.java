/*
 * Every request goes through handle, which splits the path under the prefix into segments, records
 * the Host header as the base for share links, and then dispatches to auth, feed, createDoc, doc
 * or an inline route while holding the backend's own lock, so all maps and id counters are read
 * and changed one request at a time. The caller's uid comes from the Bearer token that auth
 * issued; routes that change data answer 401 without it, and owner-only actions answer 403 for
 * others. Deleting only marks a doc, so it disappears from feeds, tags and similar results while
 * its id stays taken. Feeds copy the live docs, filter and sort them by feed type, optionally keep
 * only those whose description carries the requested hashtag, and answer a page of up to 20
 * starting at the offset param.
 */
package com.norvenia.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the composition (social feed) REST API, under /composition/ of {@link StubServer}:
 * the routes of the app's CompositionAPI. It keeps in memory what is posted (users and their
 * tokens, docs, likes, bookmarks, comments, descriptions, abuse reports) and serves the feeds,
 * docs, users and tags from it, in the JSON shapes the app parses. Requests name their user with
 * "Authorization: Bearer TOKEN" (the token that auth/{provider} answered). The app's
 * "server_urls" preference "composition" is set to url(PREFIX).
 */
public class CompositionBackend implements HttpHandler {
    public static final String PREFIX = "/composition/";
    public static final int PAGE_SIZE = 20;
    public static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    public static class User {
        public final int uid;
        public String name;

        User(int uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }

    public static class Comment {
        public final long id;
        public final int uid;
        public final String text;

        Comment(long id, int uid, String text) {
            this.id = id;
            this.uid = uid;
            this.text = text;
        }
    }

    public static class Doc {
        public final long id;
        public final int ownerId;
        public final List<Integer> templateIds;
        public final String resultUrl;
        public final float resultAspect;
        public final String fixed;
        public String description;
        public boolean deleted;
        public final Set<Integer> likes = new LinkedHashSet<>();
        public final Set<Integer> bookmarks = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        public final List<String> abuseReasons = new ArrayList<>();

        Doc(long id, int ownerId, List<Integer> templateIds, String resultUrl, float resultAspect, String fixed,
            String description) {
            this.id = id;
            this.ownerId = ownerId;
            this.templateIds = templateIds;
            this.resultUrl = resultUrl;
            this.resultAspect = resultAspect;
            this.fixed = fixed;
            this.description = description;
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    // app token -> uid
    private final Map<String, Integer> tokens = new HashMap<>();
    // provider + ":" + provider token -> uid, so a second login is the same user
    private final Map<String, Integer> providerAccounts = new HashMap<>();
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    private final Map<Long, Doc> docs = new LinkedHashMap<>();
    private int nextUserId = 1;
    private long nextDocId = 1;
    private long nextCommentId = 1;
    private volatile String defaultFeedType = "best";
    // this server's own address, as the app reached it: share links point here
    private volatile String baseUrl = PREFIX;

    // region state for tests and the start command

    public synchronized User getUser(int uid) {
        return users.get(uid);
    }

    public synchronized Doc getDoc(long id) {
        return docs.get(id);
    }

    public synchronized List<Doc> getDocs() {
        return new ArrayList<>(docs.values());
    }

    /**
     * The feed type that feed/default and feed/server resolve to ("best", "recent", "trending").
     */
    public void setDefaultFeedType(String type) {
        defaultFeedType = type;
    }

    /**
     * While true the feeds answer 503 (the server's high-load answer); feedRequests counts the feed
     * requests.
     */
    public volatile boolean highLoad;
    public final java.util.concurrent.atomic.AtomicInteger feedRequests = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Makes two users friends (as the social provider would tell), for me/friends.
     */
    public synchronized void addFriends(int uid, int friendUid) {
        friends.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(friendUid);
        friends.computeIfAbsent(friendUid, k -> new LinkedHashSet<>()).add(uid);
    }

    // endregion

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String[] parts = path.isEmpty() ? new String[0] : path.split("/");
        Map<String, String> params = StubServer.readParams(exchange);
        baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + PREFIX;
        synchronized (this) {
            Integer me = currentUser(exchange);
            if (parts.length == 2 && parts[0].equals("auth") && "POST".equals(method)) {
                auth(exchange, parts[1], params);
            } else if (parts.length == 2 && parts[0].equals("feed") && "GET".equals(method)) {
                feed(exchange, parts[1], params, me);
            } else if (parts.length == 1 && parts[0].equals("docs") && "POST".equals(method)) {
                createDoc(exchange, params, me);
            } else if (parts.length >= 2 && parts[0].equals("docs")) {
                doc(exchange, method, parts, params, me);
            } else if (parts.length == 2 && parts[0].equals("users") && "GET".equals(method)) {
                User user = users.get(parseInt(parts[1], -1));
                if (user == null) {
                    error(exchange, 404, "No such user");
                } else {
                    StubServer.sendJson(exchange, 200, Collections.singletonMap("user", userJson(user)));
                }
            } else if (parts.length == 2 && parts[0].equals("me") && parts[1].equals("friends") && "GET".equals(method)) {
                if (me == null) {
                    error(exchange, 401, "Unauthorized");
                    return;
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (int uid : friends.getOrDefault(me, Collections.<Integer>emptySet())) {
                    list.add(userJson(users.get(uid)));
                }
                StubServer.sendJson(exchange, 200, list);
            } else if (parts.length == 1 && parts[0].equals("tags") && "GET".equals(method)) {
                StubServer.sendJson(exchange, 200, tags());
            } else if (parts.length == 1 && parts[0].equals("similar") && "GET".equals(method)) {
                StubServer.sendJson(exchange, 200, similar(params.get("url"), me));
            } else {
                error(exchange, 404, "Not found");
            }
        }
    }

    private Integer currentUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return tokens.get(header.substring("Bearer ".length()).trim());
    }

    private void auth(HttpExchange exchange, String provider, Map<String, String> params) throws IOException {
        String providerToken = params.get("token");
        if (providerToken == null || providerToken.isEmpty()) {
            error(exchange, 400, "token is missing");
            return;
        }
        String account = provider.toLowerCase(Locale.US) + ":" + providerToken;
        Integer uid = providerAccounts.get(account);
        if (uid == null) {
            uid = nextUserId++;
            users.put(uid, new User(uid, "User " + uid));
            providerAccounts.put(account, uid);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", token);
        result.put("user", userJson(users.get(uid)));
        StubServer.sendJson(exchange, 200, result);
    }

    private void createDoc(HttpExchange exchange, Map<String, String> params, Integer me) throws IOException {
        if (me == null) {
            error(exchange, 401, "Unauthorized");
            return;
        }
        String resultUrl = params.get("result_url");
        if (resultUrl == null || resultUrl.isEmpty()) {
            error(exchange, 400, "result_url is missing");
            return;
        }
        List<Integer> templateIds = new ArrayList<>();
        for (String id : params.getOrDefault("template_ids", "").split(",")) {
            int value = parseInt(id.trim(), -1);
            if (value >= 0) templateIds.add(value);
        }
        float aspect = 0f;
        try {
            aspect = Float.parseFloat(params.getOrDefault("result_aspect", "0"));
        } catch (NumberFormatException ignored) {
            // stays 0: the app falls back to its default aspect
        }
        Doc doc = new Doc(nextDocId++, me, templateIds, resultUrl, aspect, params.get("fixed"), params.get("description"));
        docs.put(doc.id, doc);
        StubServer.sendJson(exchange, 200, docJson(doc, me));
    }

    private void doc(HttpExchange exchange, String method, String[] parts, Map<String, String> params, Integer me)
            throws IOException {
        Doc doc = docs.get(parseLong(parts[1]));
        if (doc == null || doc.deleted) {
            error(exchange, 404, "No such doc");
            return;
        }
        String action = parts.length > 2 ? parts[2] : null;
        if (action == null) {
            if ("GET".equals(method)) {
                StubServer.sendJson(exchange, 200, docJson(doc, me));
            } else if ("DELETE".equals(method)) {
                if (!ownerCheck(exchange, doc, me)) return;
                doc.deleted = true;
                StubServer.send(exchange, 200, new byte[0]);
            } else {
                error(exchange, 405, "Method not allowed");
            }
            return;
        }
        if (action.equals("comments") && "GET".equals(method)) {
            if (parts.length > 3) {
                long commentId = parseLong(parts[3]);
                for (Comment comment : doc.comments) {
                    if (comment.id == commentId) {
                        StubServer.sendJson(exchange, 200, commentJson(comment));
                        return;
                    }
                }
                error(exchange, 404, "No such comment");
                return;
            }
            // count: how many comments the app has already, so the next page follows them
            int offset = Math.max(0, parseInt(params.get("count"), 0));
            List<Map<String, Object>> page = new ArrayList<>();
            for (int i = offset; i < doc.comments.size() && page.size() < PAGE_SIZE; i++) {
                page.add(commentJson(doc.comments.get(i)));
            }
            StubServer.sendJson(exchange, 200, Collections.singletonMap("comments", page));
            return;
        }
        if (me == null) {
            error(exchange, 401, "Unauthorized");
            return;
        }
        boolean add = "POST".equals(method);
        if (!add && !"DELETE".equals(method)) {
            error(exchange, 405, "Method not allowed");
            return;
        }
        switch (action) {
            case "like":
                if (add) doc.likes.add(me); else doc.likes.remove(me);
                break;
            case "bookmark":
                if (add) doc.bookmarks.add(me); else doc.bookmarks.remove(me);
                break;
            case "abuse":
                doc.abuseReasons.add(params.get("reason"));
                break;
            case "description": {
                if (!ownerCheck(exchange, doc, me)) return;
                String data = params.get("data");
                if (data == null) {
                    error(exchange, 400, "data is missing");
                    return;
                }
                JsonObject json = JsonParser.parseString(data).getAsJsonObject();
                doc.description = json.has("description") && !json.get("description").isJsonNull()
                        ? json.get("description").getAsString() : null;
                break;
            }
            case "comments": {
                String text = params.get("text");
                if (!add || text == null || text.trim().isEmpty()) {
                    error(exchange, 400, "text is missing");
                    return;
                }
                Comment comment = new Comment(nextCommentId++, me, text);
                doc.comments.add(comment);
                StubServer.sendJson(exchange, 200, commentJson(comment));
                return;
            }
            default:
                error(exchange, 404, "Not found");
                return;
        }
        StubServer.send(exchange, 200, new byte[0]);
    }

    private boolean ownerCheck(HttpExchange exchange, Doc doc, Integer me) throws IOException {
        if (me == null) {
            error(exchange, 401, "Unauthorized");
            return false;
        }
        if (doc.ownerId != me) {
            error(exchange, 403, "Not the owner");
            return false;
        }
        return true;
    }

    private void feed(HttpExchange exchange, String type, Map<String, String> params, Integer me) throws IOException {
        feedRequests.incrementAndGet();
        if (highLoad) {
            error(exchange, 503, "High load");
            return;
        }
        if (type.equals("default")) {
            StubServer.sendJson(exchange, 200, Collections.singletonMap("type", defaultFeedType));
            return;
        }
        String resolved = type.equals("server") ? defaultFeedType : type;
        int uid = parseInt(params.get("uid"), 0);
        String tag = params.get("tag");
        List<Doc> list = new ArrayList<>();
        User feedUser = null;
        Comparator<Doc> newest = (a, b) -> Long.compare(b.id, a.id);
        Comparator<Doc> order = newest;
        for (Doc doc : docs.values()) {
            if (!doc.deleted) list.add(doc);
        }
        switch (resolved) {
            case "best":
            case "tag_top":
                order = Comparator.<Doc>comparingInt(d -> -d.likes.size()).thenComparing(newest);
                break;
            case "trending":
                order = Comparator.<Doc>comparingInt(d -> -(d.likes.size() + d.comments.size())).thenComparing(newest);
                break;
            case "recent":
            case "tag_recent":
                break;
            case "my":
            case "collection":
                if (me == null) {
                    error(exchange, 401, "Unauthorized");
                    return;
                }
                final int owner = me;
                list.removeIf(resolved.equals("my") ? d -> d.ownerId != owner : d -> !d.bookmarks.contains(owner));
                feedUser = users.get(me);
                break;
            case "user":
                final int userId = uid;
                list.removeIf(d -> d.ownerId != userId);
                feedUser = users.get(uid);
                break;
            case "children": {
                // reposts of doc uid: no doc here is posted as a repost, so only its author shows
                Doc parent = docs.get((long) uid);
                feedUser = parent == null ? null : users.get(parent.ownerId);
                list.clear();
                break;
            }
            case "effect":
                final int templateId = uid;
                list.removeIf(d -> !d.templateIds.contains(templateId));
                break;
            default:
                // teaser, similar, tab and category feeds name no docs of this server
                list.clear();
                break;
        }
        if (resolved.startsWith("tag_")) {
            final String term = tag == null ? "" : tag.replaceFirst("^#", "").toLowerCase(Locale.US);
            list.removeIf(d -> !hashtags(d.description).contains(term));
        }
        list.sort(order);
        int offset = Math.max(0, parseInt(params.get("offset"), 0));
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = offset; i < list.size() && page.size() < PAGE_SIZE; i++) {
            page.add(Collections.singletonMap("doc", docJson(list.get(i), me)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("docs", page);
        result.put("user", feedUser == null ? null : userJson(feedUser));
        result.put("type", resolved);
        StubServer.sendJson(exchange, 200, result);
    }

    /**
     * The hashtags of all docs, most used first.
     */
    private List<Map<String, Object>> tags() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Doc doc : docs.values()) {
            if (doc.deleted) continue;
            for (String term : hashtags(doc.description)) {
                counts.merge(term, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        List<Map<String, Object>> tags = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            tags.add(Collections.singletonMap("term", entry.getKey()));
        }
        return tags;
    }

    /**
     * Docs made with a template of the doc whose result is url, that doc left out.
     */
    private List<Map<String, Object>> similar(String url, Integer me) {
        List<Map<String, Object>> result = new ArrayList<>();
        Doc source = null;
        for (Doc doc : docs.values()) {
            if (!doc.deleted && doc.resultUrl.equals(url)) {
                source = doc;
                break;
            }
        }
        if (source == null) return result;
        for (Doc doc : docs.values()) {
            if (doc == source || doc.deleted) continue;
            for (int id : doc.templateIds) {
                if (source.templateIds.contains(id)) {
                    result.add(Collections.singletonMap("doc", docJson(doc, me)));
                    break;
                }
            }
        }
        return result;
    }

    private static Set<String> hashtags(String text) {
        Set<String> terms = new LinkedHashSet<>();
        if (text == null) return terms;
        Matcher matcher = HASHTAG.matcher(text);
        while (matcher.find()) {
            terms.add(matcher.group(1).toLowerCase(Locale.US));
        }
        return terms;
    }

    private Map<String, Object> docJson(Doc doc, Integer me) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", doc.id);
        json.put("likes", doc.likes.size());
        json.put("amount_comments", doc.comments.size());
        json.put("amount_children", 0);
        json.put("mark_deleted", doc.deleted);
        json.put("me_liked", me != null && doc.likes.contains(me));
        json.put("me_owner", me != null && doc.ownerId == me);
        json.put("me_bookmarked", me != null && doc.bookmarks.contains(me));
        json.put("template_ids", doc.templateIds);
        json.put("description", doc.description);
        json.put("share_url", baseUrl + "docs/" + doc.id);
        json.put("result_url", doc.resultUrl);
        json.put("result_aspect", doc.resultAspect);
        json.put("is_pro", false);
        return json;
    }

    private static Map<String, Object> userJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("uid", user.uid);
        json.put("name", user.name);
        return json;
    }

    private static Map<String, Object> commentJson(Comment comment) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", comment.id);
        json.put("uid", comment.uid);
        json.put("text", comment.text);
        return json;
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        StubServer.sendJson(exchange, code, Collections.singletonMap("error", message));
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
