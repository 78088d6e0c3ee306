package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionLoginActivity;

/**
 * CompositionLoginActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionLoginActivityPortrait extends CompositionLoginActivity {
}
