package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionEditActivity;

/**
 * CompositionEditActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionEditActivityPortrait extends CompositionEditActivity {
}
