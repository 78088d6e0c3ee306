package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CropNRotateActivity;

/**
 * CropNRotateActivity held in portrait orientation (the manifest fixes it).
 */
public class CropNRotateActivityPortrait extends CropNRotateActivity {
}
