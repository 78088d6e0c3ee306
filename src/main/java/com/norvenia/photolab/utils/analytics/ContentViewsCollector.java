package com.norvenia.photolab.utils.analytics;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Collects the ids of content shown on screen and sends them in one "content_viewed" event: on
 * flush, when the content type changes, or when maxCount ids are pending. Each id counts once per
 * type and process, and only while the collector is resumed.
 */
public class ContentViewsCollector<E, T> {
    public final int maxCount;
    /**
     * Names the collector in the event and keys its ContentUniqueFetcher.
     */
    public final String key;
    public final SendResolver resolver;
    public volatile boolean resumed;
    public final ArrayDeque<T> pendingIds = new ArrayDeque<>();
    public E pendingType;

    public ContentViewsCollector(int maxCount, String key, SendResolver resolver, boolean resumed) {
        this.maxCount = maxCount;
        this.key = key;
        this.resolver = resolver;
        this.resumed = resumed;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public synchronized void collect(E type, T id) {
        if (!resumed || id == null) {
            return;
        }
        ContentUniqueFetcher<E, T> fetcher = AnalyticsWrapper.getFetcher(key);
        if (!fetcher.addUnique(type, id)) {
            return;
        }
        if (!pendingIds.isEmpty() && !equalTypes(pendingType, type)) {
            flush();
        }
        pendingType = type;
        pendingIds.add(id);
        if (pendingIds.size() >= maxCount) {
            flush();
        }
    }

    private static boolean equalTypes(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public synchronized void flush() {
        if (pendingIds.isEmpty()) {
            return;
        }
        StringBuilder sendParams = new StringBuilder();
        resolver.addSendParams(sendParams);
        AnalyticsEvent.contentViewed(key, pendingType, new ArrayList<Object>(pendingIds), sendParams.toString());
        pendingIds.clear();
        pendingType = null;
    }

    public interface SendResolver {
        /**
         * Appends the sender's params as "&key=value" pairs (see AnalyticsEvent.appendParam).
         */
        void addSendParams(StringBuilder sb);
    }
}
