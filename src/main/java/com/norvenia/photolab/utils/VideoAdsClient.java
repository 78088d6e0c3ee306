package com.norvenia.photolab.utils;

/**
 * Stand-in for the rewarded video ads client (ads are a service that is not rebuilt): it loads
 * and shows no video ads.
 */
public class VideoAdsClient {
}
