package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ProfileInfoActivity;

/**
 * ProfileInfoActivity held in portrait orientation (the manifest fixes it).
 */
public class ProfileInfoActivityPortrait extends ProfileInfoActivity {
}
