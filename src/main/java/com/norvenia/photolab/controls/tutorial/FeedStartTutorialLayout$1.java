package com.norvenia.photolab.controls.tutorial;

import android.view.View;
import android.widget.PopupWindow;

public final class FeedStartTutorialLayout$1 implements View.OnClickListener {
    public final PopupWindow window;

    public FeedStartTutorialLayout$1(PopupWindow window) {
        this.window = window;
    }

    @Override
    public void onClick(View view) {
        window.dismiss();
    }
}
