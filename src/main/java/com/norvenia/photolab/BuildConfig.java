package com.norvenia.photolab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Build constants of the app (hand-written; the values match the manifest).
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norvenia.creepyartist";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.5.0";

    /** Hashtag put into share captions. */
    public static final String SHARE_CAPTION_VALUE = "#creepyartist";

    /** The app store the app is published in. */
    public static final MarketHelper MARKET = new MarketHelper("market://details?id=", "https://play.google.com/store/apps/details?id=");

    private BuildConfig() {
    }

    /** Builds the store intents for an app page, tagged with where the link was clicked. */
    public static final class MarketHelper {
        private final String marketPrefix;
        private final String webPrefix;

        public MarketHelper(String marketPrefix, String webPrefix) {
            this.marketPrefix = marketPrefix;
            this.webPrefix = webPrefix;
        }

        /**
         * Opens the store app on the package's page, or the store web page when no store app is
         * installed. The referrer names this app, the screen and the button.
         */
        public Intent getMarketIntent(Context context, String packageName, String source, String campaign) {
            String referrer = "&referrer=" + Uri.encode("utm_source=" + APPLICATION_ID
                    + "&utm_medium=" + source + "&utm_campaign=" + campaign);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefix + packageName + referrer));
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webPrefix + packageName + referrer));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }
}
