/*
 * Collects an event's key/value params in the order they were put, then freezes them into an
 * EventParams whose list cannot be changed. VMAnalyticManager.logEvent reads that list to build a
 * VMEvent.
 */
package com.norvenia.analytics.vmanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered, immutable parameters of one event. Null values are skipped by the builder.
 */
public class EventParams {
    public final List<VMAnalyticManager.Param> params;

    public EventParams(List<VMAnalyticManager.Param> params) {
        this.params = Collections.unmodifiableList(params);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final ArrayList<VMAnalyticManager.Param> params = new ArrayList<>();

        public Builder put(String key, String value) {
            if (key != null && value != null) {
                params.add(new VMAnalyticManager.Param(key, value));
            }
            return this;
        }

        public EventParams build() {
            // Copies the builder's list, so later put calls do not alter params already built; a
            // key put twice stays in the list twice.
            return new EventParams(new ArrayList<>(params));
        }
    }
}
