/*
 * Dims a text-editing screen over a popup, leaving one circle of radius 24dp near the bottom-left,
 * positioned from one-tenth of the screen width.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.norvenia.creepyartist.R;

import java.util.ArrayList;

public class TapToEditTextTutorialLayout extends FrameLayout {

    public final ArrayList<Entry> entries;

    public TapToEditTextTutorialLayout(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A screen width of 1080 gives 108.
        int anchorX = metrics.widthPixels / 10;
        inflate(getContext(), R.layout.tap_to_edit_text_tutorial, this);
        setId(R.id.tutorial_root);
        entries = new ArrayList<>(1);
        final float size = Entry.dpToPx(24, metrics);
        // At density 3, size is 72 and the horizontal offset is 108 - 72 = 36, measured from the
        // bottom-left with no vertical offset.
        entries.add(new CircleEntry(size, anchorX - size, 0f, Gravity.BOTTOM | Gravity.LEFT));

        // Needed for FrameLayout to run onDraw.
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
