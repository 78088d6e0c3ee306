/*
 * Shows hashtag-style suggestions for an EditText as the user types. The constructor registers
 * this object as the source's TextWatcher and sets itself as the presenter's click and results
 * listener. Each text change asks the policy for the query under the caret, stores its range in
 * queryStart and queryEnd, and passes the text after the trigger to the presenter. The presenter's
 * results listener calls updatePopup, which places the popup or hides it. A click calls
 * onItemClicked, which rewrites the stored range. A queryStart of -1 means no query is open, and
 * every path resets both fields to -1 together.
 */
package com.norvenia.photolab.utils.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.norvenia.photolab.adapters.HashTagPresenter;
import com.norvenia.photolab.client.CompositionAPI;

/**
 * Suggestion popup for an EditText: when the policy finds a query under the caret, the presenter's
 * matches show in a popup over the anchor, right below the caret's line; a picked item replaces
 * the query.
 */
public class Autocomplete<T> implements TextWatcher {
    public final EditText source;
    public final View anchor;
    public final CharPolicy policy;
    public final HashTagPresenter presenter;
    public final AutocompleteCallback<T> callback;
    public final PopupWindow popup;
    // range of the query being completed
    public int queryStart = -1;
    public int queryEnd = -1;

    public Autocomplete(Builder<T> builder) {
        source = builder.source;
        // With no anchor set, the popup is aligned with the source itself: its x position and
        // width come from the anchor.
        anchor = builder.anchor != null ? builder.anchor : builder.source;
        // The default policy triggers on '#' anywhere, even directly after a letter.
        policy = builder.policy != null ? builder.policy : new CharPolicy('#', false);
        presenter = builder.presenter;
        // An empty callback keeps both interface defaults, so a picked item always replaces the
        // query here.
        callback = builder.callback != null ? builder.callback : new AutocompleteCallback<T>() {};

        popup = new PopupWindow(source.getContext());
        popup.setBackgroundDrawable(builder.background);
        // The presenter and this object must be set before build: the constructor reads
        // presenter.getView() at once.
        popup.setContentView(presenter.getView());
        // INPUT_METHOD_NEEDED keeps the soft keyboard usable while the popup is up, so typing can
        // go on.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setOutsideTouchable(true);
        // Runs on every dismissal, whether from an outside touch or from dismissPopup, so the
        // callback always hears false.
        popup.setOnDismissListener(() -> callback.onPopupVisibilityChanged(false));

        presenter.itemClickListener = this::onItemClicked;
        presenter.resultsListener = this::updatePopup;
        source.addTextChangedListener(this);
    }

    public static <T> Builder<T> newBuilder(EditText source) {
        return new Builder<>(source);
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    public void dismissPopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Also called directly to re-check the caret (count 0), e.g. after a selection move.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int caret = Selection.getSelectionEnd(s);
        // getSelectionEnd gives -1 when the text has no selection. The end of the inserted text is
        // used instead, e.g. start 5 and count 3 give caret 8.
        if (caret < 0) caret = start + count;
        int[] range = policy.findQuery(s, caret);
        if (range == null) {
            queryStart = queryEnd = -1;
            dismissPopup();
            return;
        }
        queryStart = range[0];
        queryEnd = range[1];
        // the trigger char is not part of what is searched
        presenter.onQuery(s.subSequence(queryStart + 1, queryEnd).toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Shows the popup while a query is open and has matches, hides it otherwise.
     */
    public void updatePopup() {
        // A source with no window token is not attached to a window, so there is nothing to show
        // the popup in.
        if (queryStart < 0 || presenter.isEmpty() || source.getWindowToken() == null) {
            dismissPopup();
            return;
        }
        int[] anchorLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        int[] sourceLoc = new int[2];
        source.getLocationInWindow(sourceLoc);
        // Without a layout yet, the popup goes just below the whole source.
        int y = sourceLoc[1] + source.getHeight();
        Layout layout = source.getLayout();
        if (layout != null) {
            int line = layout.getLineForOffset(queryEnd);
            // The popup's top is the bottom of the caret's line in window coordinates. For
            // example, source top 400, padding 16, scroll 0 and line bottom 60 give 476.
            y = sourceLoc[1] + source.getTotalPaddingTop() - source.getScrollY() + layout.getLineBottom(line);
        }
        // A width of 0 means the anchor is not laid out yet, so the popup fills the parent
        // instead.
        int width = anchor.getWidth() > 0 ? anchor.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Later results only move the popup. The callback hears true once per show, not on each
        // update.
        if (popup.isShowing()) {
            popup.update(anchorLoc[0], y, width, height);
        } else {
            popup.setWidth(width);
            popup.setHeight(height);
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, anchorLoc[0], y);
            callback.onPopupVisibilityChanged(true);
        }
    }

    @SuppressWarnings("unchecked")
    public void onItemClicked(CompositionAPI.Tag item) {
        Editable editable = source.getText();
        // With no open query, nothing in the text is replaced. Otherwise the callback gets first
        // say and can take over the edit.
        if (queryStart >= 0 && !callback.onPopupItemClicked(editable, (T) item)) {
            // Trigger '#' and term "summer" give "#summer ", and the trailing space ends the word.
            String text = policy.trigger + item.term + " ";
            // The text may have shrunk since the range was stored, so the end is clamped.
            int end = Math.min(queryEnd, editable.length());
            editable.replace(queryStart, end, text);
            source.setSelection(Math.min(queryStart + text.length(), editable.length()));
        }
        // Clearing the range first means a later updatePopup sees no query and cannot reopen the
        // popup.
        queryStart = queryEnd = -1;
        dismissPopup();
    }

    public static class Builder<T> {
        public final EditText source;
        public Drawable background;
        public CharPolicy policy;
        public View anchor;
        public HashTagPresenter presenter;
        public AutocompleteCallback<T> callback;

        public Builder(EditText source) {
            this.source = source;
        }

        public Autocomplete<T> build() {
            return new Autocomplete<>(this);
        }
    }
}
