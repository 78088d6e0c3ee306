package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CompositionCommentsActivity;

/**
 * CompositionCommentsActivity held in portrait orientation (the manifest fixes it).
 */
public class CompositionCommentsActivityPortrait extends CompositionCommentsActivity {
}
