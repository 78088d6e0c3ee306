package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ConstructorActivity;

/**
 * ConstructorActivity held in portrait orientation (the manifest fixes it).
 */
public class ConstructorActivityPortrait extends ConstructorActivity {
}
