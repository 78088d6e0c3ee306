package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.WebPhotoChooserActivity;

/**
 * WebPhotoChooserActivity held in portrait orientation (the manifest fixes it).
 */
public class WebPhotoChooserActivityPortrait extends WebPhotoChooserActivity {
}
