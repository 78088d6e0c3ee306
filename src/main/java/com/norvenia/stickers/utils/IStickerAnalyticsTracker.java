package com.norvenia.stickers.utils;

/**
 * Analytics sink of the stickers library. The application provides it through TrackerProvider.
 */
public interface IStickerAnalyticsTracker {

    interface TrackerProvider {
        IStickerAnalyticsTracker getTracker();
    }
}
