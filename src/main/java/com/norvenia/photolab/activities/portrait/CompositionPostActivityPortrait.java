package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionPostActivity;

/**
 * CompositionPostActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionPostActivityPortrait extends CompositionPostActivity {
}
