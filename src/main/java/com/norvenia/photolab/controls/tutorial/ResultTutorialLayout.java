/*
 * Dims the result screen over a popup while leaving up to three circles clear: a mask icon and a
 * constructor icon in the toolbar's top-right area, and an add button taken from the anchor view.
 * Each circle is added only when its hint is requested, and the matching text and pointer views
 * are made visible and positioned with it. ShowAction shows the popup and then records which of
 * these hints were shown, which is what isTutorialShown reads back.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ResultTutorialLayout extends FrameLayout {

    /**
     * Since && binds tighter than ||, this is true when the constructor hint applies and is
     * unmarked, or when the edit-mask or result hint is unmarked; true therefore means some hint
     * is still pending.
     */
    public static boolean isTutorialShown(Context context, boolean isCombo, boolean isEdit) {
        return Settings.isShowConstructorOnResult(context, isCombo) && !Utils.isTutorialShown(context, "go_to_constructor_tutorial") || !Utils.isTutorialShown(context, isEdit ? "edit_mask_tutorial" : "result_tutorial");
    }

    public final ArrayList<Entry> entries;

    public ResultTutorialLayout(ToolbarActivity activity, boolean showMaskTutorial, boolean editMode, boolean addGroup, boolean isCombo, View anchor, View root) {
        super(activity);
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        inflate(getContext(), R.layout.result_tutorial, this);

        setId(R.id.tutorial_root);

        if (editMode) {
            findViewById(R.id.tap_text_to_edit).setVisibility(View.VISIBLE);
        }

        float radius = Entry.dpToPx(21, dm);
        float padding = Entry.dpToPx(2, dm);
        float iconSize = Entry.dpToPx(49, dm);
        // Circle offset from the right edge: one icon width of 49dp, plus 8dp on tablets.
        float x = iconSize + (res.getBoolean(R.bool.tablet) ? Entry.dpToPx(8, dm) : 0);
        // Half the toolbar height beyond 56dp, plus 8dp; a 64dp toolbar gives 12dp.
        float y = (res.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(56, dm)) / 2 + Entry.dpToPx(8, dm);

        entries = new ArrayList<>(1);
        if (showMaskTutorial) {
            final View maskText = findViewById(R.id.mask_text);
            final View maskArrow = findViewById(R.id.mask_arrow);
            maskText.setVisibility(View.VISIBLE);
            maskArrow.setVisibility(View.VISIBLE);
            ((TextView) maskText).setText(isCombo ? R.string.result_tutorial_mask_combo : R.string.result_tutorial_mask_template);
            // The mask circle sits 2dp further in than the base offset.
            entries.add(new CircleEntry(radius, x + padding, y, Gravity.TOP | Gravity.RIGHT));
        }
        if (Settings.isShowConstructorOnResult(activity, isCombo)) {
            View constructorIcon = findViewById(R.id.constructor_arrow);
            final View constructorText = findViewById(R.id.constructor_text);
            constructorIcon.setVisibility(View.VISIBLE);
            constructorText.setVisibility(View.VISIBLE);
            // When the mask circle is present, the constructor circle moves one icon width further
            // left; with x at 49dp that makes 100dp in total.
            float dx = showMaskTutorial ? iconSize : 0;
            entries.add(new CircleEntry(radius, x + padding + dx, y, Gravity.TOP | Gravity.RIGHT));
            if (showMaskTutorial) {
                // shift the constructor hint left of the mask icon
                for (View view : new View[]{constructorIcon, constructorText}) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lp;
                        // Growing the right margin by x pushes these views left by roughly the
                        // same amount as the circle.
                        p.setMargins(p.leftMargin, p.topMargin, p.rightMargin + (int) x, p.bottomMargin);
                        view.setLayoutParams(p);
                    }
                }
            }
        }

        // Both anchor and root are needed to convert the add button's screen position into this
        // overlay's coordinates.
        if (anchor != null && root != null) {
            final View addTutorialText =  findViewById(R.id.add_text);
            final View addArrow = findViewById(R.id.add_arrow);
            ((TextView)addTutorialText).setText(addGroup ? R.string.result_tutorial_add : R.string.result_tutorial_add_text);
            final int r = (int) Entry.dpToPx(40, dm);
            final int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            // Skipped when the anchor lies at a screen edge of zero or is not laid out yet; the
            // add text and arrow are still shown, with their layout defaults.
            if (loc[0] > 0 && loc[1] > 0 && anchor.getWidth() > 0) {
                // Anchor center minus r on each axis, then made relative to root: an anchor at
                // (300,1500) sized 200x100 with r 120 gives (280,1430), and a root at (0,100)
                // turns that into (280,1330).
                int rootX = loc[0] + (anchor.getWidth() / 2) - r;
                int rootY = loc[1] + (anchor.getHeight() / 2) - r;
                root.getLocationOnScreen(loc);
                rootX -= loc[0];
                rootY -= loc[1];
                entries.add(new CircleEntry(r, rootX, rootY, Gravity.TOP | Gravity.LEFT));

                LayoutParams addTextLayoutParams = (LayoutParams) addTutorialText.getLayoutParams();
                addTextLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // The text sits 36dp above rootY and is centered horizontally.
                addTextLayoutParams.setMargins(0, rootY - UtilsCommon.dpToPx(36), 0, 0);
                addTutorialText.setLayoutParams(addTextLayoutParams);

                LayoutParams addArrowLayoutParams = (LayoutParams) addArrow.getLayoutParams();
                addArrowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // The arrow is placed 40dp left of rootX and 14dp above rootY.
                addArrowLayoutParams.setMargins(rootX - UtilsCommon.dpToPx(40), rootY - UtilsCommon.dpToPx(14), 0, 0);
                addArrow.setLayoutParams(addArrowLayoutParams);
            }
            addTutorialText.setVisibility(View.VISIBLE);
            addArrow.setVisibility(View.VISIBLE);

        }

        // Required for FrameLayout to run onDraw.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setColor(0x66000000);
    }


    public Path path = new Path();
    public Paint paint;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (entries == null) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        path.reset();
        path.addRect(0, 0, w, h, Path.Direction.CW);

        // With even-odd filling, closed shapes an entry adds inside the rectangle stay unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, w, h);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Shows the result tutorial popup, then marks each tutorial name that applied as shown.
     * These are the same names ResultTutorialLayout.isTutorialShown checks.
     */
    public static final class ShowAction extends ShowPopupRunnable<ResultTutorialLayout> {
        public final BaseActivity activity;
        /**
         * Passed to Settings.isShowConstructorOnResult in the same position where the constructor
         * passes isCombo.
         */
        public final boolean constructorOnResult;
        /**
         * Supplies the context used to mark hints; it is separate from the layout given to the
         * base class.
         */
        public final ResultTutorialLayout tutorialLayout;
        public final boolean showMaskTutorial;

        public ShowAction(PopupWindow popupWindow, ResultTutorialLayout layout, View anchor, String traceName, boolean dismissOnClick, BaseActivity baseActivity, boolean constructorOnResult, ResultTutorialLayout resultTutorialLayout, boolean showMaskTutorial) {
            super(popupWindow, layout, anchor, traceName, dismissOnClick);
            this.activity = baseActivity;
            this.constructorOnResult = constructorOnResult;
            this.tutorialLayout = resultTutorialLayout;
            this.showMaskTutorial = showMaskTutorial;
        }

        @Override
        public void run() {
            // Shows the popup and marks traceName first, then marks the hints below.
            super.run();
            if (Settings.isShowConstructorOnResult(this.activity, this.constructorOnResult)) {
                Utils.setTutorialShown(this.tutorialLayout.getContext(), "go_to_constructor_tutorial");
            }
            if (this.showMaskTutorial) {
                Utils.setTutorialShown(this.tutorialLayout.getContext(), "edit_mask_tutorial");
            }
            // Marked on every run, whichever hints were added.
            Utils.setTutorialShown(this.tutorialLayout.getContext(), "result_tutorial");
        }
    }
}
