/*
 * Draws a dimming overlay with cut-outs on top of the inflated constructor_start_tutorial layout.
 * The constructor always adds three circle entries and adds one more for each of the share and
 * mask buttons when present; it also shows or shifts the matching hint views. onDraw fills the
 * whole view with a path made of the full-view rectangle plus each entry's shape. Even-odd filling
 * leaves any shape inside that rectangle unpainted. wasShown checks the shared tutorial-shown flag
 * under this tutorial's key.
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

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ConstructorStartTutorialLayout extends FrameLayout {

    public final ArrayList<Entry> entries;
    public Paint paint = new Paint();
    public Path path = new Path();

    public ConstructorStartTutorialLayout(Context context, boolean wasShare, boolean wasMask) {
        super(context);
        Resources res = context.getResources();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Keeps only the part of the toolbar height above 56dp, so entries tied to the toolbar
        // shift by that extra. For example, a 64dp toolbar at density 2 gives 128 - 112 = 16 px.
        float toolbarHeight = res.getDimensionPixelOffset(R.dimen.toolbar_height) - Entry.dpToPx(56, displayMetrics);
        inflate(getContext(), R.layout.constructor_start_tutorial, this);
        setId(R.id.tutorial_root);
        entries = new ArrayList<>(3);
        entries.add(new CircleEntry(Entry.dpToPx(23, displayMetrics), Entry.dpToPx(5, displayMetrics), Entry.dpToPx(58 + 3, displayMetrics) + toolbarHeight, Gravity.LEFT | Gravity.TOP));
        entries.add(new CircleEntry(Entry.dpToPx(28, displayMetrics), Entry.dpToPx(12, displayMetrics), Entry.dpToPx(12, displayMetrics), Gravity.LEFT | Gravity.BOTTOM));
        UtilsCommon.checkDevice();
        entries.add(new CircleEntry(Entry.dpToPx(28, displayMetrics), Entry.dpToPx(24, displayMetrics), Entry.dpToPx(104, displayMetrics), Gravity.RIGHT | Gravity.BOTTOM));

        View share = findViewById(R.id.share);
        share.setVisibility(wasShare ? View.VISIBLE : View.GONE);

        if(wasShare) {
            // The share entry's second value is 8dp on tablets and 2dp otherwise, and its third
            // value adds half of the extra toolbar height.
            entries.add(new CircleEntry(Entry.dpToPx(21, displayMetrics),
                    Entry.dpToPx(res.getBoolean(R.bool.tablet) ? 8 : 2, displayMetrics),
                    Entry.dpToPx(8, displayMetrics) + toolbarHeight / 2f,
                    Gravity.TOP | Gravity.RIGHT));
        }

        if(wasMask) {
            View maskArrow = findViewById(R.id.mask_arrow);
            View maskText = findViewById(R.id.mask_text);
            for (View view : new View[] { maskArrow, maskText }) {
                view.setVisibility(View.VISIBLE);
                // Without the share button, the mask arrow and text have their right margin cut by
                // 50dp. Views whose params carry no margins are left where they are.
                if(!wasShare) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin - (int)Entry.dpToPx(50, displayMetrics), mlp.bottomMargin);
                        view.setLayoutParams(mlp);
                    }
                }
            }

            // The second value adds 50dp when the share entry is also present: 52dp (58 on
            // tablets) with share and 3dp (9 on tablets) without.
            entries.add(new CircleEntry(Entry.dpToPx(21, displayMetrics),
                    Entry.dpToPx((wasShare ? 50 : 1) + (res.getBoolean(R.bool.tablet) ? 8 : 2), displayMetrics),
                    Entry.dpToPx(8, displayMetrics) + toolbarHeight / 2f,
                    Gravity.TOP | Gravity.RIGHT));
        }

        // A FrameLayout skips onDraw by default, and without this the overlay path would never be
        // painted.
        setWillNotDraw(false);

        // Alpha 0x66 is 102 of 255, so the overlay is black at about 40% opacity.
        paint.setColor(0x66000000);
    }

    public static boolean wasShown(Context context) {
        return Utils.isTutorialShown(context, "constructor_start_tutorial");
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entries == null) return;

        int width = getWidth();
        int height = getHeight();

        // The path object is reused on every draw, so it is reset and rebuilt from the current
        // width and height.
        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        for (Entry entry : entries) {
            entry.addToPath(path, width, height);
        }

        canvas.drawPath(path, paint);
    }
}
