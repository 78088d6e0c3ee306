package com.norvenia.photolab.utils.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Ids of content already seen in this process, per content type, so that each view is counted
 * once. One instance per collector key is kept by AnalyticsWrapper.getFetcher.
 */
public class ContentUniqueFetcher<E, T> {
    public final Map<E, Set<T>> idsByType = new HashMap<>();

    /**
     * Returns true the first time the id is seen for the type.
     */
    public synchronized boolean addUnique(E type, T id) {
        Set<T> ids = idsByType.get(type);
        if (ids == null) {
            ids = new HashSet<>();
            idsByType.put(type, ids);
        }
        return ids.add(id);
    }
}
