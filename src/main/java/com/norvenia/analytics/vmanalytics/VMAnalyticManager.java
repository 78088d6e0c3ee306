/*
 * Builds a VMEvent from the caller's params plus common params, then hands it to each provider
 * chosen by name. init reads the JSON config into defaultProviders, eventProviders and
 * importantEvents; providers holds the destinations under those names; baseParams, storedParams
 * and the static advertising id feed buildCommonParams for every event. Config, params and
 * providers may change while events are logged, since each map is concurrent or synchronized.
 */
package com.norvenia.analytics.vmanalytics;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes events to the registered providers. Which providers get an event comes from the
 * analytics config (assets/analytics.json): an event listed under "events" goes to the providers
 * named there, any other to "default_providers". Events in "important_events" are sent at once.
 */
public class VMAnalyticManager {
    public static final String TAG = "VMAnalyticManager";
    /**
     * Name of the provider list used when the config gives no default_providers.
     */
    public static final String DEFAULT_PROVIDER = "vmanalytics";

    /**
     * Null until the advertising id lookup has finished; "" when it failed.
     */
    public static volatile String advertisingId;

    public final IInitializeResolver resolver;
    /**
     * Providers keyed by the names used in the config; a configured name with no entry here
     * receives nothing.
     */
    public final Map<String, IVMAnalyticProvider> providers = new ConcurrentHashMap<>();
    /**
     * Device and session params sent with every event.
     */
    public final Map<String, String> baseParams = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /**
     * Params set during the run (e.g. the signed-in user), sent with every later event.
     */
    public final Map<String, String> storedParams = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public volatile List<String> defaultProviders = Collections.singletonList(DEFAULT_PROVIDER);
    public final Map<String, List<String>> eventProviders = new ConcurrentHashMap<>();
    public final Set<String> importantEvents = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public VMAnalyticManager(IInitializeResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Each call replaces defaultProviders only when that key is present, replaces the list of each
     * event it names, and adds to importantEvents without removing earlier names. A parse error
     * stops at that point, so entries read before it stay in effect.
     */
    public void init(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray defaults = root.optJSONArray("default_providers");
            if (defaults != null) {
                defaultProviders = toList(defaults);
            }
            JSONObject events = root.optJSONObject("events");
            if (events != null) {
                JSONArray names = events.names();
                for (int i = 0; names != null && i < names.length(); i++) {
                    String name = names.getString(i);
                    eventProviders.put(name, toList(events.getJSONArray(name)));
                }
            }
            JSONArray important = root.optJSONArray("important_events");
            if (important != null) {
                importantEvents.addAll(toList(important));
            }
        } catch (JSONException e) {
            Log.e(TAG, "init: bad analytics config", e);
        }
    }

    /**
     * Returns an unmodifiable list, so the lists stored in defaultProviders and eventProviders
     * cannot be changed through them.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return Collections.unmodifiableList(list);
    }

    public static boolean isAdvertisingIdReady() {
        return advertisingId != null;
    }

    /**
     * A null id is stored as "", so isAdvertisingIdReady turns true even when the lookup failed,
     * and buildCommonParams then leaves idfa out.
     */
    public void setIdfa(String idfa) {
        advertisingId = idfa == null ? "" : idfa;
    }

    /**
     * A null value removes the key, so later events stop carrying it.
     */
    public void setStoredParam(String key, String value) {
        if (value == null) {
            storedParams.remove(key);
        } else {
            storedParams.put(key, value);
        }
    }

    /**
     * With allProviders the event goes to every registered provider, whatever the config says.
     */
    public void logEvent(String name, EventParams params, boolean isImportant, boolean allProviders) {
        VMEvent event = new VMEvent(name, params.params, buildCommonParams());
        // An event is important if the caller says so or the config lists its name.
        boolean important = isImportant || importantEvents.contains(name);

        Collection<String> keys;
        if (allProviders) {
            keys = providers.keySet();
        } else {
            List<String> listed = eventProviders.get(name);
            keys = listed != null ? listed : defaultProviders;
        }

        for (String key : keys) {
            // A name in the chosen list with no registered provider is skipped.
            IVMAnalyticProvider provider = providers.get(key);
            if (provider == null) {
                continue;
            }
            // Each provider's failure is caught and logged, so the remaining providers still
            // receive the event.
            try {
                provider.addEvent(event, important);
            } catch (Throwable e) {
                Log.e(TAG, "logEvent " + name + " to " + key, e);
            }
        }
    }

    /**
     * Base and stored params with non-empty values, URL-encoded, then the timestamp in seconds and
     * the advertising id once it is known.
     */
    public List<Param> buildCommonParams() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        // Iterating a synchronized map needs its lock held, and putAll iterates the source, so
        // each copy is taken under that map's own lock.
        synchronized (baseParams) {
            values.putAll(baseParams);
        }
        synchronized (storedParams) {
            // A key present in both maps takes the stored value but keeps the position it had in
            // baseParams.
            values.putAll(storedParams);
        }

        List<Param> common = new ArrayList<>(values.size() + 2);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String value = entry.getValue();
            // Any idfa or timestamp entry in the maps is dropped, because both are appended below
            // from their own sources; empty values are dropped too.
            if ("idfa".equals(entry.getKey()) || "timestamp".equals(entry.getKey()) || TextUtils.isEmpty(value)) {
                continue;
            }
            common.add(new Param(entry.getKey(), encode(value)));
        }
        // Whole seconds since the epoch; e.g. 1234567 ms gives 1234.
        common.add(new Param("timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        String idfa = advertisingId;
        if (!TextUtils.isEmpty(idfa)) {
            common.add(new Param("idfa", encode(idfa)));
        }
        return Collections.unmodifiableList(common);
    }

    /**
     * URL-encodes as UTF-8, e.g. "a b&c" becomes "a+b%26c"; on any failure the raw value is
     * returned.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (Throwable e) {
            return value;
        }
    }

    public interface IInitializeResolver {
        boolean isOnline();

        void stopTerminateService();
    }

    public static class Param {
        public final String key;
        public final String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            // Renders as key=value with no encoding of its own.
            return key + '=' + value;
        }
    }
}
