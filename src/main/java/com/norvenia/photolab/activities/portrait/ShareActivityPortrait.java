package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ShareActivity;

/**
 * ShareActivity held in portrait orientation (the manifest fixes it).
 */
public class ShareActivityPortrait extends ShareActivity {
}
