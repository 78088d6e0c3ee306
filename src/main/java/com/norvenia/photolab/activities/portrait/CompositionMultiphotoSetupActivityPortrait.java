package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionMultiphotoSetupActivity;

/**
 * CompositionMultiphotoSetupActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionMultiphotoSetupActivityPortrait extends CompositionMultiphotoSetupActivity {
}
