package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebBannerActivity;

/**
 * WebBannerActivity held in portrait orientation (the manifest fixes it).
 */
public class WebBannerActivityPortrait extends WebBannerActivity {
}
