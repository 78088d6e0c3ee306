package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;

/**
 * NeuroPortraitLayoutActivity held in portrait orientation (the manifest fixes it).
 */
public class NeuroPortraitLayoutActivityPortrait extends NeuroPortraitLayoutActivity {
}
