package com.norvenia.photolab.activities.portrait;

import com.norvenia.photolab.activities.CategoryActivity;

/**
 * CategoryActivity held in portrait orientation (the manifest fixes it).
 */
public class CategoryActivityPortrait extends CategoryActivity {
}
