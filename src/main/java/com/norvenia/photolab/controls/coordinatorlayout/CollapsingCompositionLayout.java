/*
 * Drives a two-image collapsing preview from the app bar's vertical offset: setImages sizes the
 * result and original frames to their full height and aspect, and applyOffset turns every offset
 * into a scale, a fade of the original and a centred horizontal placement. The layout listens to
 * its AppBarLayout parent only while attached, keeps the last offset so a later setImages can
 * place the frames at once, and passes the offset of the middle position to the app bar's
 * CustomBehavior. An optional fade-in of the result frame is posted with a delay and cancelled on
 * detach.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Collapsing preview of a combo. Expanded, the result fills the width; collapsing to the middle
 * position brings the original in beside it, both scaled to the visible height; further on both
 * shrink away. The previews stay pinned to the top while the app bar scrolls.
 */
public class CollapsingCompositionLayout extends CollapsingToolbarLayout implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Gap in pixels between original and result at the middle position; applyOffset narrows it to
     * 0 as the original fades out toward the expanded state.
     */
    public final float dividerWidth;
    public int bottomPanelHeight;
    public ViewVisibilitySwitcher switcher;
    public View shadowTop;
    public View resultFrame;
    public View originalFrame;
    public List<CollapsingView> collapsingViews;
    /**
     * Full unscaled height in pixels of both frames; each frame's width is this times its aspect.
     */
    public float previewSide;
    public float resultAspect;
    public float originalAspect;
    /**
     * Height of the previews at the middle position, where both fit the width side by side.
     */
    public float middleSide;
    public boolean disableOverlayPreview;
    public ComboActionPanelTransformer transformer;
    public AppBarLayout appBarLayout;
    /**
     * Last offset from the app bar, replayed by setImages so frames set later start at the current
     * scroll position.
     */
    public int lastOffset;
    /**
     * Delay before the opening animation starts by itself.
     */
    public long animationDelay = 500L;
    /**
     * Set by setImages when animating and cleared by startAnimation, so the fade runs at most once
     * per setImages call.
     */
    public boolean animationPending;
    /**
     * While set, app bar offsets no longer move the previews (for example during an exit
     * transition).
     */
    public boolean disableCorrection;
    public final Runnable startAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            startAnimation();
        }
    };

    public CollapsingCompositionLayout(Context context) {
        this(context, null);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dividerWidth = UtilsCommon.dpToPx(2);
    }

    public float getDividerWidth() {
        return dividerWidth;
    }

    public void setBottomPanelHeight(int height) {
        bottomPanelHeight = height;
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
    }

    public void setDisableOverlayPreview(boolean disable) {
        disableOverlayPreview = disable;
        if (switcher != null) {
            // With a switcher already set the change applies now; a switcher passed later to
            // setImages picks up the flag there.
            switcher.setSwitchEnabled(!disable);
        }
    }

    public void setImages(ViewVisibilitySwitcher switcher, View shadowTop, View resultFrame, View originalFrame,
                          List<CollapsingView> collapsingViews, float previewSide, float resultAspect,
                          float originalAspect, boolean animate, ComboActionPanelTransformer transformer) {
        this.switcher = switcher;
        if (switcher != null && disableOverlayPreview) {
            switcher.setSwitchEnabled(false);
        }
        this.shadowTop = shadowTop;
        this.resultFrame = resultFrame;
        this.originalFrame = originalFrame;
        this.collapsingViews = collapsingViews;
        this.previewSide = previewSide;
        this.resultAspect = resultAspect;
        this.originalAspect = originalAspect;
        this.transformer = transformer;

        int width = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-pixel screen, a 6-pixel divider and two square images give (1080 - 6) /
        // 2 = 537, so with previewSide 1000 the middle side is 537; it never exceeds previewSide.
        middleSide = Math.min(previewSide, (width - dividerWidth) / (originalAspect + resultAspect));

        setFrameSize(resultFrame, Math.round(previewSide * resultAspect), Math.round(previewSide));
        setFrameSize(originalFrame, Math.round(previewSide * originalAspect), Math.round(previewSide));
        updateMiddlePosition();

        // A delayed start left from an earlier call is cancelled before a new one may be posted,
        // so two fades cannot be queued.
        removeCallbacks(startAnimationRunnable);
        animationPending = animate;
        if (animate) {
            // The result frame stays transparent until startAnimation fades it in.
            resultFrame.setAlpha(0f);
            postDelayed(startAnimationRunnable, animationDelay);
        }
        applyOffset(lastOffset);
    }

    /**
     * Plays the opening animation now if it is still waiting: the preview fades in.
     */
    public void startAnimation() {
        removeCallbacks(startAnimationRunnable);
        if (!animationPending || resultFrame == null) {
            return;
        }
        animationPending = false;
        resultFrame.animate().alpha(1f).setDuration(300).start();
    }

    public void setDisableCorrection(boolean disable) {
        disableCorrection = disable;
    }

    public static void setFrameSize(View frame, int width, int height) {
        if (frame == null) {
            return;
        }
        ViewGroup.LayoutParams lp = frame.getLayoutParams();
        // setLayoutParams is only called when the size differs, which avoids an extra layout pass;
        // without layout params only the pivots are set.
        if (lp != null && (lp.width != width || lp.height != height)) {
            lp.width = width;
            lp.height = height;
            frame.setLayoutParams(lp);
        }
        // A top-left pivot makes scaling keep the frame's top-left corner in place, which
        // placeFrame relies on when it positions that corner.
        frame.setPivotX(0f);
        frame.setPivotY(0f);
    }

    /**
     * Gives the app bar's CustomBehavior the offset at which the middle position is reached.
     */
    public void updateMiddlePosition() {
        if (appBarLayout == null || !(appBarLayout.getLayoutParams() instanceof CoordinatorLayout.LayoutParams)) {
            return;
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        // Offsets are negative while scrolled up, so with the numbers above the middle position is
        // passed as -463.
        if (behavior instanceof CustomBehavior) {
            ((CustomBehavior) behavior).setMiddlePosition(-Math.round(previewSide - middleSide));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // appBarLayout is only known once attached, so updateMiddlePosition also runs here in case
        // setImages came first.
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            appBarLayout = (AppBarLayout) parent;
            appBarLayout.addOnOffsetChangedListener(this);
            updateMiddlePosition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending start is dropped so the fade does not run on a detached view.
        removeCallbacks(startAnimationRunnable);
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        lastOffset = verticalOffset;
        applyOffset(verticalOffset);
    }

    public void applyOffset(int offset) {
        // Without frames or with a zero side there is nothing to place, and the division by
        // previewSide below is avoided.
        if (disableCorrection || resultFrame == null || previewSide <= 0f) {
            return;
        }
        // Visible height of the preview, from previewSide when expanded down to 0.
        float visible = Math.max(0f, previewSide + offset);
        float scale = visible / previewSide;
        // 0 when expanded, 1 from the middle position on
        float middle = previewSide > middleSide
                ? Math.min(1f, Math.max(0f, (previewSide - visible) / (previewSide - middleSide))) : 1f;

        // With the numbers above, offset 0 gives scale 1, middle 0 and a centred 1000-wide result
        // at left 40; offset -463 gives scale 0.537, middle 1 and two 537-wide frames that with
        // the divider fill exactly 1080 from left 0. When previewSide equals middleSide, middle is
        // fixed at 1, which avoids dividing by zero.
        float resultWidth = previewSide * resultAspect * scale;
        float originalWidth = previewSide * originalAspect * scale * middle;
        float divider = dividerWidth * middle;
        // Before the first layout getWidth is 0, so the screen width is used to centre the frames.
        float left = (getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels)
                - (originalWidth + divider + resultWidth);
        left /= 2f;
        // The app bar moves this layout up by -offset, so translating down by the same amount
        // keeps the frames pinned to the top.
        float top = -offset;

        // The result sits right of the original and the divider; the original's alpha and
        // visibility follow middle, so it is hidden while fully expanded.
        placeFrame(resultFrame, left + originalWidth + divider, top, scale);
        if (originalFrame != null) {
            placeFrame(originalFrame, left, top, scale);
            originalFrame.setAlpha(middle);
            originalFrame.setVisibility(middle > 0f ? VISIBLE : INVISIBLE);
        }
        if (shadowTop != null) {
            shadowTop.setTranslationY(top);
        }
        if (collapsingViews != null) {
            for (CollapsingView view : collapsingViews) {
                // Only views inside the result frame are told its scale.
                if (isDescendant(view.view, resultFrame)) {
                    view.applyParentScale(scale);
                }
            }
        }
        if (transformer != null) {
            // The collapse fraction is 1 - scale; top + visible is the bottom of the visible
            // preview in this layout's coordinates.
            transformer.transform(1f - scale, Math.round(top + visible));
        }
    }

    public static void placeFrame(View frame, float x, float y, float scale) {
        // The translation is measured from the frame's laid-out left edge, so x is an absolute
        // position in this layout.
        frame.setTranslationX(x - frame.getLeft());
        frame.setTranslationY(y);
        frame.setScaleX(scale);
        frame.setScaleY(scale);
    }

    public static boolean isDescendant(View view, View ancestor) {
        // Walks up the parent chain; a view does not count as its own descendant.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }
}
