/*
 * Builds MAX_BUTTONS rows, each a label and a mini action button, into the container and keeps the
 * container hidden until show is called. The host sets menu, and row i then stands for item i. A
 * click on a row's button or label hides the popups and hands that item's id to the listener; rows
 * beyond the menu's size do nothing. show, hide and toggle keep the shown flag and the container's
 * visibility in step, clear also drops the menu, and AutoHide closes the popups later only if they
 * are still open.
 */
package com.norvenia.stickers.editor;

import android.content.Context;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The small action buttons that open over the add button: button i with label i stands for item
 * i of menu. The host fills the menu and the buttons; a click hands the item id to the listener.
 */
public class Popups {

    /**
     * The rows are built once in the constructor, so a menu with more items than this has no
     * button for the extra items.
     */
    public static final int MAX_BUTTONS = 3;

    public interface OnActionListener {
        void onAction(int itemId);
    }

    public final Context context;
    public final View anchorView;
    public final ViewGroup container;
    public final FloatingActionButton[] buttons = new FloatingActionButton[MAX_BUTTONS];
    public final TextView[] labels = new TextView[MAX_BUTTONS];
    public Menu menu;
    /**
     * Only show sets this and hide resets it; isShown reads this flag rather than the container's
     * visibility.
     */
    public boolean shown;

    public Popups(Context context, View anchorView, ViewGroup container, final OnActionListener listener) {
        this.context = context;
        this.anchorView = anchorView;
        this.container = container;
        // The same 8 dp serves as the gap above each row and as the side padding of each label.
        int padding = UtilsCommon.dpToPx(8);
        for (int i = 0; i < MAX_BUTTONS; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            row.setPadding(0, padding, 0, 0);

            TextView label = new TextView(context);
            label.setTextColor(0xffffffff);
            label.setShadowLayer(4f, 0f, 1f, 0xff000000);
            label.setPadding(padding, 0, padding, 0);
            row.addView(label);

            FloatingActionButton button = new FloatingActionButton(context);
            button.setSize(FloatingActionButton.SIZE_MINI);
            // The loop index is copied per row so each click listener reads its own slot.
            final int index = i;
            View.OnClickListener click = v -> {
                // The menu may be unset or shorter than the row count; with a two-item menu, a tap
                // on the third row (index 2) is ignored.
                if (menu != null && index < menu.size()) {
                    hide();
                    listener.onAction(menu.getItem(index).getItemId());
                }
            };
            button.setOnClickListener(click);
            // The label shares the button's listener, so tapping the text acts like tapping the
            // button.
            label.setOnClickListener(click);
            row.addView(button);

            container.addView(row);
            buttons[i] = button;
            labels[i] = label;
        }
        // The rows start hidden; they appear only through show.
        container.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isEmpty() {
        return menu == null || menu.size() == 0;
    }

    /** Opens the buttons of the menu's items; does nothing while the menu is empty. */
    public void show(boolean animate) {
        // With an empty menu shown stays false, so the next toggle tries to open again.
        if (isEmpty()) {
            return;
        }
        shown = true;
        container.setVisibility(View.VISIBLE);
        if (animate) {
            // The container starts transparent and 24 dp lower, then fades in and slides up to its
            // place over 200 ms.
            container.setAlpha(0f);
            container.setTranslationY(UtilsCommon.dpToPx(24));
            container.animate().alpha(1f).translationY(0f).setDuration(200).start();
        }
    }

    public void hide() {
        shown = false;
        // A running show animation is cancelled and alpha and offset are reset, because
        // show(false) sets neither and would otherwise reopen a half-faded or shifted container.
        container.animate().cancel();
        container.setAlpha(1f);
        container.setTranslationY(0f);
        container.setVisibility(View.GONE);
    }

    public void toggle() {
        if (shown) {
            hide();
        } else {
            show(true);
        }
    }

    /** Empties the menu and hides every button. */
    public void clear() {
        // Hiding first resets the shown flag and the visibility before the menu is dropped.
        hide();
        menu = null;
        for (int i = 0; i < MAX_BUTTONS; i++) {
            buttons[i].setVisibility(View.GONE);
            labels[i].setVisibility(View.GONE);
        }
    }

    /**
     * Closes the popups again after they were opened to show what the add button offers.
     */
    public static class AutoHide implements Runnable {

        public final Popups popups;

        public AutoHide(Popups popups) {
            this.popups = popups;
        }

        @Override
        public void run() {
            // The popups are hidden only if still open and the anchor is still in a window, so
            // popups the user already closed or a detached screen are left alone.
            if (popups.isShown() && popups.anchorView.isAttachedToWindow()) {
                popups.hide();
            }
        }
    }
}
