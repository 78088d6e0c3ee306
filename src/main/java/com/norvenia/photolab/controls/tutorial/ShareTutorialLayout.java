/*
 * Dims a share screen over a popup while leaving up to two circles clear, one around a share
 * element and one around a watermark element, each with a tip view above it. positionTip measures
 * an element's bounds relative to this layout and fills an Entry, which the caller must store in
 * shareEntry or watermarkEntry. onDraw reads those entries to move the tips by translation and cut
 * the circles from the dim layer, so a change appears only after the view redraws.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.groups.ShareBaseAdapter;

public class ShareTutorialLayout extends FrameLayout {

    public static boolean isTutorialShown(Context context) {
        return Utils.isTutorialShown(context, "share_tutorial");
    }

    /**
     * Item width computed by ShareBaseAdapter for this context.
     */
    public final int tipSize;

    public ShareTutorialLayout(Context context) {
        super(context);

        inflate(getContext(), R.layout.share_tutorial, this);

        setId(R.id.tutorial_root);

        shareTip = findViewById(R.id.mix_share_tip);

        watermarkTip = findViewById(R.id.mix_watermark_tip);

        setWillNotDraw(false);

        paint = new Paint();
        paint.setColor(0x66000000);
        tipSize = ShareBaseAdapter.computeItemWidth(context);
    }

    public Entry shareEntry;
    public Entry watermarkEntry;

    public Path path = new Path();
    public Paint paint;
    /**
     * Reused buffers for screen locations and bounds, so positionTip allocates nothing except a
     * first Entry.
     */
    public int[] rootLocation = new int[2];
    public int[] viewLocation = new int[2];
    public RectF bounds = new RectF();

    public View shareTip;

    public View watermarkTip;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (shareEntry != null) {
            // The tip's bottom meets the circle's top: center y 900, radius 60 and tip height 200
            // give 640.
            shareTip.setTranslationY(shareEntry.center.y - shareEntry.radius - shareTip.getHeight());
        }

        if (watermarkEntry != null) {
            // Uses the enlarged radius drawn below; translation x is center.x + radius minus the
            // width, so center x 900, radius 60 and width 1080 give -120.
            watermarkTip.setTranslationY(watermarkEntry.center.y - watermarkEntry.radius * (float) Math.sqrt(2) - watermarkTip.getHeight());
            watermarkTip.setTranslationX(watermarkEntry.center.x + watermarkEntry.radius - getWidth());
        }

        int w = getWidth();
        int h = getHeight();

        path.reset();

        path.addRect(0, 0, w, h, Path.Direction.CW);

        path.setFillType(Path.FillType.EVEN_ODD);

        if (shareEntry != null) {
            path.addCircle(shareEntry.center.x, shareEntry.center.y, shareEntry.radius, Path.Direction.CW);
        }

        if (watermarkEntry != null) {
            // enlarge the circle so it also covers the corners of the element's bounds
            float max = watermarkEntry.radius * (float) Math.sqrt(2);
            path.addCircle(watermarkEntry.center.x, watermarkEntry.center.y, max, Path.Direction.CW);
        }

        canvas.drawPath(path, paint);
    }

    public final Entry positionTip(View element, View tip, RectF elementPos, Entry outEntry) {
        // A null element hides the tip and returns null; otherwise outEntry is reused, or created
        // if it is null.
        boolean visible = element != null;
        if (!visible) {
            outEntry = null;
        } else if (outEntry == null) {
            outEntry = new Entry();
        }
        tip.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            getLocationOnScreen(rootLocation);
            // elementPos is in the element's own coordinates and is shifted by the element's
            // offset within this layout.
            if (elementPos != null) {
                element.getLocationOnScreen(viewLocation);
                bounds.set(elementPos);
                bounds.offset(viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1]);
            } else {
                element.getLocationOnScreen(viewLocation);
                int x = viewLocation[0] - rootLocation[0];
                int y = viewLocation[1] - rootLocation[1];
                bounds.set(x, y, x + element.getWidth(), y + element.getHeight());
            }
            // Half the larger side; a 100x60 box gives 50.
            float radius = Math.max(bounds.width(), bounds.height()) / 2.0f;
            outEntry.center.set(bounds.centerX(), bounds.centerY());
            outEntry.radius = radius;
        }
        return outEntry;
    }

    /**
     * Center in this layout's coordinates and radius in pixels.
     */
    public static class Entry {
        public float radius;
        public final PointF center = new PointF();

        public Entry() {
        }
    }
}
