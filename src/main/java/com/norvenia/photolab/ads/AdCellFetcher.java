package com.norvenia.photolab.ads;

/**
 * Stand-in for the fetcher of native ad cells shown in the feeds (ads are a service that is not
 * rebuilt): it fetches no ads, so the feeds show only their own content.
 */
public class AdCellFetcher {

    public static final AdCellFetcher INSTANCE = new AdCellFetcher();

    /** Drops the fetched ad cells; this stand-in never fetches any, so there is nothing to drop. */
    public static void release() {
    }
}
