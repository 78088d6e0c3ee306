/*
 * Adds a checked flag to an AppCompat text view and reports it as android's state_checked, so
 * selectors on its drawables and text colours follow it. setChecked and toggle change the flag and
 * refresh the drawable state. That refresh runs onCreateDrawableState, which appends the checked
 * state.
 */
package com.norvenia.photolab.controls.statedview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that carries a checked state, shown through its drawables' and text colours'
 * state_checked.
 */
public class StatedTextView extends AppCompatTextView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    /**
     * Assigning this field directly skips refreshDrawableState, so the look only updates when the
     * change goes through setChecked or toggle.
     */
    public boolean mChecked;

    public StatedTextView(Context context) {
        super(context);
    }

    public StatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slot holds state_checked, because mergeDrawableStates writes into the given
        // array without growing it.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
