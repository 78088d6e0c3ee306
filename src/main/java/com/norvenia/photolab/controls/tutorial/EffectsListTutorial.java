/*
 * Shows a tutorial popup for one effects list item: a dimming overlay with a cut-out from a
 * RectEntry built at the item's size and position, plus a text block filling the space above it.
 * showPopup builds the content relative to the anchor's window position, then either shows it at
 * once or queues it until the activity is attached to a window. The tutorial key joins a fixed
 * prefix with the model id, the same key that wasShown checks. onDraw fills the full-view
 * rectangle plus the entry's shape with even-odd filling, so the dim layer is not painted inside
 * the shape.
 */
package com.norvenia.photolab.controls.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;

public class EffectsListTutorial extends FrameLayout {
    public final Entry entry;
    public final Paint paint = new Paint();
    public final Path path = new Path();

    public static PopupWindow showPopup(final BaseActivity activity, final View anchorView, View parent, final String modelId) {
        // Returns null when there is no parent view, so callers must handle getting no popup.
        if (parent == null) return null;

        int[] loc = new int[2];
        anchorView.getLocationInWindow(loc);
        int yOffset = loc[1];

        Context context = parent.getContext();

        EffectsListTutorial popupContent = new EffectsListTutorial(context, parent, yOffset);
        PopupWindow popupWindow = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, anchorView.getHeight(), true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.help_right_animation);

        ShowPopupRunnable runnable = new ShowPopupRunnable<>(popupWindow, popupContent,
                anchorView, "effects_list_start_tutorial_" + modelId, true);

        // Before the activity is attached, the show action is queued instead. Removing it first
        // keeps an equal action from being queued twice.
        if (activity.attachedToWindow) {
            runnable.run();
        } else {
            activity.pendingWindowActions.remove(runnable);
            activity.pendingWindowActions.add(runnable);
        }
        return popupWindow;
    }

    public EffectsListTutorial(Context context, View dialogParent, int yOffset) {
        super(context);
        View root = inflate(getContext(), R.layout.effects_list_tutorial, this);
        setId(R.id.tutorial_root);

        int[] loc = new int[2];
        dialogParent.getLocationInWindow(loc);
        // Converts to popup coordinates, so loc[1] becomes the distance from the popup's top to
        // the item.
        loc[1] -= yOffset;

        View text = root.findViewById(R.id.text);
        ViewGroup.LayoutParams params = text.getLayoutParams();
        if(params != null) {
            // The text is made as tall as the space above the item.
            params.height = loc[1];
            text.setLayoutParams(params);
        }

        entry = new RectEntry(dialogParent.getWidth(), dialogParent.getHeight(), loc[0], loc[1], Gravity.LEFT | Gravity.TOP);

        setWillNotDraw(false);

        // Black at alpha 0x66, about 40% opaque.
        paint.setColor(0x66000000);
    }

    public static boolean wasShown(Context context, String id) {
        return Utils.isTutorialShown(context, "effects_list_start_tutorial_" + id);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (entry == null) return;

        int width = getWidth();
        int height = getHeight();

        path.reset();
        path.addRect(0, 0, width, height, Path.Direction.CW);
        path.setFillType(Path.FillType.EVEN_ODD);
        entry.addToPath(path, width, height);

        canvas.drawPath(path, paint);
    }
}
