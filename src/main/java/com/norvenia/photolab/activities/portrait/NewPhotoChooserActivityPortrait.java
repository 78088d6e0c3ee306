package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.NewPhotoChooserActivity;

/**
 * NewPhotoChooserActivity held in portrait orientation (the manifest fixes it).
 */
public class NewPhotoChooserActivityPortrait extends NewPhotoChooserActivity {
}
