package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's toolbar view. Screens cast their toolbars to it and use its menu-item listener type.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
