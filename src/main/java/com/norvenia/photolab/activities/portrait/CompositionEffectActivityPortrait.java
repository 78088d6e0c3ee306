package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionEffectActivity;

/**
 * CompositionEffectActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionEffectActivityPortrait extends CompositionEffectActivity {
}
