/*
 * Keeps the app's shared analytics helpers. Screen names are read once from an XML resource into a
 * read-only map and resolved from class names. A digest of the app's signing certificate is
 * computed once. Crashlytics calls attach device, profile and build keys before an exception is
 * recorded, and forward breadcrumb logs. Both caches use double-checked locking on the class
 * monitor with volatile fields, so any thread sees either null or a fully built value. Failures in
 * each helper are printed and swallowed rather than thrown.
 */
package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils {

    /**
     * Null until the first loadScreenNames call; after that it holds an unmodifiable map that is
     * never replaced, even if parsing stopped early.
     */
    public static volatile Map<String, String> screenNames;
    /**
     * Stays null until a digest succeeds, so a failed attempt is retried on the next call.
     */
    public static volatile String apkHash;

    /**
     * The inner null check under the class lock stops two threads that both saw null from parsing
     * the resource twice.
     */
    public static Map<String, String> loadScreenNames(Context context) {
        if (screenNames == null) {
            synchronized (AnalyticsUtils.class) {
                if (screenNames == null) {
                    Map<String, String> cache = new HashMap<>();
                    XmlResourceParser parser = null;
                    try {
                        parser = context.getResources().getXml(R.xml.analytics_tracker);
                        int event = parser.getEventType();
                        while (event != XmlResourceParser.END_DOCUMENT) {
                            switch (event) {
                                case XmlResourceParser.START_TAG:
                                    // Only screenName elements count: the name attribute is the
                                    // key and the element's text is the value, so an element named
                                    // "Main" with text "home" maps Main to home.
                                    if ("screenName".equals(parser.getName())) {
                                        int counter = parser.getAttributeCount();
                                        for (int i = 0; i < counter; i++) {
                                            if ("name".equals(parser.getAttributeName(i))) {
                                                String key = parser.getAttributeValue(i);
                                                if (!UtilsCommon.isEmpty(key)
                                                        && (event = parser.next()) == XmlResourceParser.TEXT) {
                                                    String screenName = parser.getText();
                                                    if (!TextUtils.isEmpty(screenName)) {
                                                        cache.put(key, screenName);
                                                    }
                                                }
                                                // Stops scanning attributes after the first name
                                                // attribute, whether or not a value was stored.
                                                break;
                                            }
                                        }
                                    }
                                    break;
                            }
                            // Advances past the event just handled; when the inner next() already
                            // reached the text node, this steps beyond it so the text is not read
                            // again as a tag.
                            event = parser.next();
                        }

                    } catch (Throwable e) {
                        // A parse error keeps the entries read so far, and that partial map is
                        // still published below.
                        e.printStackTrace();
                    } finally {
                        if (parser != null) {
                            parser.close();
                        }
                    }
                    // Publishing only after the build is complete means readers of the volatile
                    // field never see a map that is still being filled.
                    screenNames = Collections.unmodifiableMap(cache);
                }
            }
        }

        return screenNames;
    }

    public static String getApkHash(Context context) {
        String hash = apkHash;
        // Lock-free fast path; with no cached value and a null context it returns null without
        // attempting a digest.
        if (hash != null || context == null) return hash;

        synchronized (AnalyticsUtils.class) {
            hash = apkHash;
            if (hash != null) return hash;

            try {
                // From API 28 the signing-info flag replaces the signatures flag, so the request
                // and the field read below must follow the same version check.
                PackageInfo packageInfo = UtilsCommon.isApi28OrLater() ?
                        context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES) :
                        context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                // Only the first signer's certificate bytes are hashed.
                byte[] signatures = UtilsCommon.isApi28OrLater() ? packageInfo.signingInfo.getApkContentsSigners()[0].toByteArray() : packageInfo.signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures);
                // Field and local are set together; on any exception the local stays null and null
                // is returned.
                hash = apkHash = Base64.encodeToString(md.digest(), 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return hash;
        }
    }

    /**
     * Sets keys in order: messaging token, apk hash, then device info. With a context it also adds
     * the profile user id and may create the device info singleton; without one it falls back to
     * an existing singleton, and with neither it stops after token and hash.
     */
    public static void setCrashlyticsKeys(Context context) {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            String token = FirebaseInstanceId.getInstance().getToken();
            if (!UtilsCommon.isEmpty(token)) {
                crashlytics.setCustomKey("token", token);
            }

            String hash = AnalyticsUtils.getApkHash(context);
            if (hash != null) {
                crashlytics.setCustomKey("apk_hash", hash);
            }

            AnalyticsDeviceInfo info;
            if (context != null) {
                info = AnalyticsDeviceInfo.getInstance(context);
                int id = Profile.getUserId(context);
                crashlytics.setCustomKey("profile_user_id", Integer.toString(id));
            } else if (AnalyticsDeviceInfo.instance != null) {
                info = AnalyticsDeviceInfo.instance;
            } else {
                return;
            }

            crashlytics.setCustomKey("session_idx", info.sessionIdx);
            crashlytics.setCustomKey("plid", info.plid);
            crashlytics.setCustomKey("config_id", info.configId);
            if (!TextUtils.isEmpty(info.src)) {
                crashlytics.setCustomKey("src", info.src);
            }

            if (!TextUtils.isEmpty(info.idfa))
                crashlytics.setCustomKey("idfa", info.idfa);

            // The analytics id serves both as the Crashlytics user id and as a plain key.
            crashlytics.setUserId(info.aid);
            crashlytics.setCustomKey("aid", info.aid);
            crashlytics.setCustomKey("android_id", info.androidId);
            crashlytics.setCustomKey("network", info.networkType);
            crashlytics.setCustomKey("lang", info.language);
            crashlytics.setCustomKey("country", info.country);
            crashlytics.setCustomKey("config_id", info.configId);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static String getScreenName(Activity activity) {
        String className = Utils.getClassName(activity);
        return resolveScreenName(activity, className);
    }

    /**
     * Lookup order, traced for "a/b.c.Main": the whole string, then "b.c.Main" after the last
     * slash, then the simple name "Main" returned without a map lookup.
     */
    public static String resolveScreenName(Context context, String className) {
        Map<String, String> names = loadScreenNames(context);
        String screenName = names.get(className);
        if (!UtilsCommon.isEmpty(screenName)) {
            return screenName;
        }

        int dotIndex = className.lastIndexOf('/');

        if (dotIndex >= 0 && dotIndex + 1 < className.length()) {
            className = className.substring(dotIndex + 1); // mb class name
            screenName = names.get(className);
            if (!TextUtils.isEmpty(screenName)) {
                return screenName;
            }
        }

        // The dot search runs on the name as shortened by the slash step; a separator at the very
        // end leaves the name unchanged.
        dotIndex = className.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex + 1 < className.length()) {
            return className.substring(dotIndex + 1);   // class name
        }

        return className;
    }

    /**
     * Null or empty messages are dropped before reaching Crashlytics.
     */
    public static void logCrashlyticsLog(String message) {
        if (UtilsCommon.isEmpty(message))
            return;

        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void log(String message) {
        logCrashlyticsLog(message);
    }

    public static void logCrashlyticsLogWithCode(int code, String message) {
        if (UtilsCommon.isEmpty(message))
            return;
        logCrashlyticsLog(message);
    }

    /**
     * Keys are refreshed first so the recorded report carries current values; a null exception is
     * ignored.
     */
    public static void recordException(Throwable exception, Context context) {
        if (exception == null)
            return;

        try {
            setCrashlyticsKeys(context);
            FirebaseCrashlytics.getInstance().recordException(exception);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void logException(Throwable exception, Context context) {
        recordException(exception, context);
    }

}
