package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionRepostsActivity;

/**
 * CompositionRepostsActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionRepostsActivityPortrait extends CompositionRepostsActivity {
}
