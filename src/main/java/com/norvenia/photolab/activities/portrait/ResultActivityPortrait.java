package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.ResultActivity;

/**
 * ResultActivity held in portrait orientation (the manifest fixes it).
 */
public class ResultActivityPortrait extends ResultActivity {
}
