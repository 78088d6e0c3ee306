package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * App bar behaviour of the photo chooser, with a third resting place between expanded and
 * collapsed (the middle position, an offset set by the collapsing layout). It is a project class
 * kept in Material's package to move the app bar through HeaderBehavior's package-private offset
 * setter.
 */
public class CustomBehavior extends AppBarLayout.Behavior {

    public static final int MIDDLE_ANIMATION_DURATION = 300;

    /**
     * Top offset of the middle position (0 or less); 0 means there is none.
     */
    public int middlePosition;
    public ValueAnimator middleAnimator;

    public CustomBehavior() {
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    public void setMiddlePosition(int middlePosition) {
        this.middlePosition = Math.min(0, middlePosition);
    }

    public boolean isExpanded() {
        return getTopBottomOffsetForScrollingSibling() >= 0;
    }

    public boolean isCollapsed(AppBarLayout appBarLayout) {
        return getTopBottomOffsetForScrollingSibling() <= -appBarLayout.getTotalScrollRange();
    }

    public void goMiddlePosition(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        goMiddlePosition(coordinatorLayout, appBarLayout, MIDDLE_ANIMATION_DURATION);
    }

    /**
     * Moves the app bar to the middle position, at once when duration is 0.
     */
    public void goMiddlePosition(final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, int duration) {
        if (middleAnimator != null) {
            middleAnimator.cancel();
            middleAnimator = null;
        }
        final int target = Math.max(middlePosition, -appBarLayout.getTotalScrollRange());
        final int current = getTopBottomOffsetForScrollingSibling();
        if (current == target) {
            return;
        }
        if (duration <= 0) {
            setHeaderTopBottomOffset(coordinatorLayout, appBarLayout, target);
            return;
        }
        middleAnimator = ValueAnimator.ofInt(current, target);
        middleAnimator.setDuration(duration);
        middleAnimator.setInterpolator(new DecelerateInterpolator());
        middleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderTopBottomOffset(coordinatorLayout, appBarLayout, (Integer) animation.getAnimatedValue());
            }
        });
        middleAnimator.start();
    }
}
