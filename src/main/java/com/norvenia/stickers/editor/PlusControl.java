package com.norvenia.stickers.editor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.creepyartist.R;

/**
 * The editor's round "add" button. Its icon is the plus, or the host's icon when the host offers
 * more than text (see AbsEditorFragment.getFabIconRes).
 */
public class PlusControl extends FloatingActionButton {

    @DrawableRes
    public int iconRes;

    public PlusControl(Context context) {
        super(context);
        setMainPlusImage();
    }

    public PlusControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMainPlusImage();
    }

    public void setMainPlusImage() {
        setIcon(R.drawable.stckr_ic_add);
    }

    public void setIcon(@DrawableRes int iconRes) {
        if (this.iconRes != iconRes) {
            this.iconRes = iconRes;
            setImageResource(iconRes);
        }
    }
}
