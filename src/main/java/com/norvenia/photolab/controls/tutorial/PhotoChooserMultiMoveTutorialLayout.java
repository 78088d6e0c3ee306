/*
 * Dims the screen over a popup, leaving one full-width band where the activity's multi-content
 * view sits, and places the hint text either below that band or, when room is short, above it. The
 * band's position is measured against the anchor view on screen, and its vertical center is stored
 * in centerY. After the first layout pass the overlay opens with a circular reveal centered on
 * that point. animateReveal(false, popupWindow) plays the reveal backwards and dismisses the popup
 * when it ends.
 */
package com.norvenia.photolab.controls.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserMultiMoveTutorialLayout extends FrameLayout {
    /**
     * Key passed to Utils.isTutorialShown for this tutorial.
     */
    private static final String NAME = "photo_chooser_multi_move_tutorial";

    public static boolean isTutorialShown(Context context) {
        return Utils.isTutorialShown(context, NAME);
    }

    public final ArrayList<Entry> entries;
    /**
     * Vertical center of the band in anchor coordinates, also used as the reveal's center y; it
     * stays 0 when the content view is not found.
     */
    public int centerY;

    public PhotoChooserMultiMoveTutorialLayout(NewPhotoChooserActivity activity, View anchor) {
        super(activity);

        inflate(getContext(), R.layout.photo_chooser_multi_move_tutorial, this);

        // Looked up in the activity, not in this inflated layout, so its position has to be
        // converted into anchor coordinates.
        View view = activity.findViewById(R.id.new_photo_chooser_multi_content);

        entries = new ArrayList<>(3);

        if (view != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int anchorY = location[1];

            view.getLocationOnScreen(location);
            // Content top relative to the anchor top; for example, an anchor at screen y 100 and
            // content at 400 give y = 300.
            int y = location[1] - anchorY;
            int height = view.getHeight();
            View textPanel = findViewById(R.id.text_container);
            FrameLayout.LayoutParams layoutParams = (LayoutParams) textPanel.getLayoutParams();
            // When the band's bottom comes within 120dp of the anchor's bottom, the text panel
            // cannot fit underneath, so it goes above the band.
            if (y + height > anchor.getHeight() - UtilsCommon.dpToPx(120)) {
                // not enough room under the content: place text at the bottom, above the content
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.topMargin = 0;
                // With bottom gravity this margin puts the panel's bottom 8dp above the band's
                // top; anchor height 1800 and y 1200 give 600 plus 8dp.
                layoutParams.bottomMargin = anchor.getHeight() - y + UtilsCommon.dpToPx(8);
                TextView title = findViewById(android.R.id.text1);
                TextView subtitle = findViewById(android.R.id.text2);
                // The title's drawables are cleared and a drawable is placed below the subtitle,
                // on the side facing the band that now lies beneath the text.
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                subtitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_tooltip_arrow_2);
            } else {
                layoutParams.topMargin = y + height;
            }
            textPanel.setLayoutParams(layoutParams);

            // Full width, content height, starting y from the top; onDraw leaves this area
            // undimmed.
            entries.add(new RectEntry(LayoutParams.MATCH_PARENT, height, 0, y, Gravity.TOP));

            // Example: y 300 and height 600 give centerY 600.
            y += height / 2;
            centerY = y;
        }

        // FrameLayout skips onDraw by default; without this call the dim layer is never painted.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setColor(0x66000000);

        // The reveal waits for a layout pass because a circular reveal needs an attached, sized
        // view; the listener removes itself so the reveal runs once.
        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    animateReveal(true, null);
                    Utils.removeOnGlobalLayoutListener(PhotoChooserMultiMoveTutorialLayout.this, observer, this);
                }
            });
        }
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

        // Under even-odd filling, any closed shape an entry adds inside the full rectangle is left
        // unpainted, so the translucent black covers everything except those shapes.
        path.setFillType(Path.FillType.EVEN_ODD);

        for (Entry entry : entries) {
            entry.addToPath(path, w, h);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * Delegates to animateReveal(false, popupWindow); popupWindow must be non-null because it is
     * dismissed when the animation ends.
     */
    public static void hideWithAnimation(final PhotoChooserMultiMoveTutorialLayout layout, final PopupWindow popupWindow, View anchor) {
        layout.animateReveal(false, popupWindow);
    }

    public void animateReveal(final boolean show, final PopupWindow popupWindow) {
        // Hiding an overlay that is not visible returns at once, with no animation and no dismiss.
        if (!show && getVisibility() != View.VISIBLE) {
            return;
        }
        try {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // The larger screen side is used as the full radius; a 1080x1920 screen gives 1920.
            int maxRadius = Math.max(dm.widthPixels, dm.heightPixels);

            int smallRadius = UtilsCommon.dpToPx(40);

            // The reveal center x sits 124dp left of the screen's right edge; width 1080 at
            // density 3 gives 708.
            int x = dm.widthPixels - UtilsCommon.dpToPx(124);
            int y = centerY;

            Animator anim;
            if (show) {
                setVisibility(View.VISIBLE);
                anim = ViewAnimationUtils.createCircularReveal(this, x, y, smallRadius, maxRadius);
            } else {
                anim = ViewAnimationUtils.createCircularReveal(this, x, y, maxRadius, smallRadius);
            }
            anim.setDuration(500);
            final PhotoChooserMultiMoveTutorialLayout layout = this;
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the hide animation dismisses the popup, and only while the layout is
                    // still attached.
                    if (!show && !UtilsCommon.isDetached(layout)) {
                        popupWindow.dismiss();
                    }
                }
            });
            anim.start();
        } catch (Throwable e) {
            e.printStackTrace();
            int res = show ? VISIBLE : GONE;
            if (getVisibility() != res) {
                setVisibility(res);
            }
        }
    }
}
