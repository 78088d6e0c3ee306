package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionInfoActivity;

/**
 * CompositionInfoActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionInfoActivityPortrait extends CompositionInfoActivity {
}
