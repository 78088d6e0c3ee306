/*
 * Dims the feed with a cut-out over one highlighted rectangle and places a tap caption just below
 * it. setHighlights shifts the given rectangles by the coordinator layout's screen top, shows the
 * first one through highlightRect, and switches to the last after 2200 ms when there are several.
 * entries holds at most one entry, replaced on every highlight. onDraw paints the full view except
 * that entry's shape, using even-odd filling. DismissOnClick closes a popup window when its view
 * is clicked.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class FeedStartTutorialLayout extends FrameLayout {
    public final ArrayList<Entry> entries;
    public final Paint paint = new Paint();
    public final Path path = new Path();
    public final View tapCaption;

    public FeedStartTutorialLayout(final ToolbarActivity activity, ArrayList<Rect> highlights) {
        super(activity);

        entries = new ArrayList<>(1);

        inflate(getContext(), R.layout.feed_start_tutorial, this);
        setId(R.id.tutorial_root);

        tapCaption = findViewById(R.id.tap_caption);

        setWillNotDraw(false);

        paint.setColor(0x66000000);

        // Runs after tapCaption is found, because highlightRect repositions it.
        setHighlights(activity, highlights);
    }

    public static boolean wasShown(Context context) {
        return Utils.isTutorialShown(context, "feed_start_tutorial");
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        for (Entry entry : entries) {
            entry.addToPath(path, width, height);
        }

        canvas.drawPath(path, paint);
    }

    public void setHighlights(final ToolbarActivity activity,
                              ArrayList<Rect> highlights) {
        // Clearing first means an empty list or a missing coordinator layout leaves nothing
        // highlighted.
        entries.clear();
        if (UtilsCommon.isEmpty(highlights)) return;

        final View coordinatorLayout = activity.getCoordinatorLayout();
        if (coordinatorLayout == null) return;

        int[] loc = new int[2];
        // Rect tops are shifted up by the coordinator layout's top on screen to place them within
        // this layout.
        coordinatorLayout.getLocationOnScreen(loc);

        final RectEntry rectEntryFirst = highlightRect(highlights.get(0), loc[1]);

        if (highlights.size() > 1) {
            // switch to the last highlight unless the first one was replaced meanwhile
            postDelayed(() -> {
                // Compares by identity, so any later highlightRect call, an emptied list, or a
                // view that UtilsCommon.isInvalid rejects cancels the switch.
                if (!UtilsCommon.isInvalid(FeedStartTutorialLayout.this) && !UtilsCommon.isEmpty(entries) && entries.get(0) == rectEntryFirst) {
                    highlightRect(highlights.get(highlights.size() - 1), loc[1]);
                }
            }, 2200);
        }
        requestLayout();
    }

    public final RectEntry highlightRect(Rect rect, int yOffset) {
        // Only the top is shifted into layout coordinates; the rect's width, height and left stay
        // as given.
        RectEntry rectEntry = new RectEntry(rect.width(), rect.height(), rect.left, rect.top - yOffset, Gravity.TOP);
        entries.clear();
        entries.add(0, rectEntry);

        UtilsCommon.prepareView(tapCaption);
        // The cast requires FrameLayout params on the caption. Forcing top-left gravity makes the
        // margins below act as absolute offsets.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tapCaption.getLayoutParams();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.width = rect.width();
        // The caption starts 8dp above the rect's bottom, overlapping its lower edge, and matches
        // the rect's width and left edge.
        lp.topMargin = rect.bottom - yOffset - UtilsCommon.dpToPx(8);
        lp.leftMargin = rect.left;
        tapCaption.setLayoutParams(lp);
        return rectEntry;
    }

    public static final class DismissOnClick implements View.OnClickListener {
        public final PopupWindow window;

        public DismissOnClick(PopupWindow window) {
            this.window = window;
        }

        @Override
        public void onClick(View view) {
            // Dismisses the popup held since construction, whatever view was clicked.
            window.dismiss();
        }
    }
}
