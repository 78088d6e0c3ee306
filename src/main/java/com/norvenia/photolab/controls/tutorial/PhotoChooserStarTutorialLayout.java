/*
 * Dims the screen over a popup except for one circle near the top-right corner, with the star_icon
 * view placed beside it. Positions come from the toolbar height and fixed dp offsets, with an
 * extra offset on tablets, and do not change after construction.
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
import android.widget.FrameLayout;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class PhotoChooserStarTutorialLayout extends FrameLayout {
    private static final String NAME = "photo_chooser_star_tutorial";

    public static boolean isTutorialShown(Context context) {
        return Utils.isTutorialShown(context, NAME);
    }

    public final ArrayList<Entry> entries;

    public PhotoChooserStarTutorialLayout(NewPhotoChooserActivity activity) {
        super(activity);

        inflate(getContext(), R.layout.photo_chooser_star_tutorial, this);

        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // The circle's right offset is 100dp, plus 6dp on tablets; at density 2 that is 200 or 212
        // pixels.
        int x = (int) (Entry.dpToPx(50, dm) * 2 + (res.getBoolean(R.bool.tablet) ? Entry.dpToPx(6, dm) : 0));
        // Toolbar height beyond 56dp; a 64dp toolbar leaves 8dp.
        int y = res.getDimensionPixelOffset(R.dimen.toolbar_height) - (int) Entry.dpToPx(56, dm);

        View arrow = findViewById(R.id.star_icon);
        FrameLayout.LayoutParams layoutParams = (LayoutParams) arrow.getLayoutParams();
        // Keeps the star view 50dp further left than the circle's offset.
        layoutParams.rightMargin = x + (int) Entry.dpToPx(50, dm);
        arrow.setLayoutParams(layoutParams);

        entries = new ArrayList<>(1);
        // Radius 21dp, measured from the top-right; the vertical offset is half the leftover
        // toolbar height plus 8dp.
        entries.add(new CircleEntry(Entry.dpToPx(21, dm), x, y / 2 + Entry.dpToPx(8, dm), Gravity.TOP | Gravity.RIGHT));

        // Needed so FrameLayout calls onDraw.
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

        // Even-odd filling leaves any closed shape an entry adds inside the rectangle unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, w, h);
        }

        canvas.drawPath(path, paint);
    }
}
