package com.norvenia.photolab.controls.tutorial;

import android.view.View;
import android.widget.PopupWindow;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;

/**
 * Shows the result tutorial popup, then marks each tutorial name that applied as shown.
 * These are the same names ResultTutorialLayout.isTutorialShown checks.
 */
public final class ResultTutorialLayout$1 extends ShowPopupRunnable<ResultTutorialLayout> {
    public final BaseActivity activity;
    public final boolean constructorOnResult;
    public final ResultTutorialLayout layout2;
    public final boolean showMaskTutorial;

    public ResultTutorialLayout$1(PopupWindow popupWindow, ResultTutorialLayout layout, View anchor, String traceName, boolean dismissOnClick, BaseActivity baseActivity, boolean constructorOnResult, ResultTutorialLayout resultTutorialLayout, boolean showMaskTutorial) {
        super(popupWindow, layout, anchor, traceName, dismissOnClick);
        this.activity = baseActivity;
        this.constructorOnResult = constructorOnResult;
        this.layout2 = resultTutorialLayout;
        this.showMaskTutorial = showMaskTutorial;
    }

    @Override
    public void run() {
        // The popup is shown, and any traceName from the base class handled, before these names
        // are passed.
        super.run();
        if (Settings.isShowConstructorOnResult(this.activity, this.constructorOnResult)) {
            Utils.setTutorialShown(this.layout2.getContext(), "go_to_constructor_tutorial");
        }
        if (this.showMaskTutorial) {
            Utils.setTutorialShown(this.layout2.getContext(), "edit_mask_tutorial");
        }
        // Passed every time, unlike the two conditional names above.
        Utils.setTutorialShown(this.layout2.getContext(), "result_tutorial");
    }
}
