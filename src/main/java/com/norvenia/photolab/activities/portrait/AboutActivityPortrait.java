package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.AboutActivity;

/**
 * AboutActivity held in portrait orientation (the manifest fixes it).
 */
public class AboutActivityPortrait extends AboutActivity {
}
