/*
 * Binds the sticker panel views: show sets the label and the edit button for the given sticker and
 * makes the controls visible, hide clears the sticker and hides them, and the buttons pass the
 * current sticker to the Callback. The shown flag chooses whether the EditorToolbar gets
 * onPanelShown, onPanelChanged or onPanelHidden, so switching stickers while shown is a change and
 * repeated hides are silent. The constructor ends in hide, so the panel starts hidden.
 */
package com.norvenia.stickers.editor;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.TextStickerDrawable;

/**
 * The bottom panel that edits the focused sticker: its label, an edit button (text stickers) and
 * a delete button. The host's EditorToolbar follows it being shown and hidden.
 */
public class EditPanel {

    public interface EditorToolbar {
        void onPanelShown(@NonNull EditPanel editPanel, @StringRes int labelResId);

        void onPanelChanged(@NonNull EditPanel editPanel, @StringRes int labelResId);

        void onPanelHidden(@NonNull EditPanel editPanel);
    }

    public interface Callback {
        void onEditText(TextStickerDrawable sticker);

        void onDelete(StickerDrawable sticker);
    }

    public final View panelView;
    public final TextView labelView;
    public final View editButton;
    public final View deleteButton;
    public final CollageView collageView;
    /**
     * Set after construction; while null, no toolbar calls are made.
     */
    public EditorToolbar editorToolbar;
    /**
     * The current sticker, null while hidden; the button listeners read it at click time.
     */
    public StickerDrawable sticker;
    public boolean shown;

    public EditPanel(View panelView, CollageView collageView, final Callback callback) {
        this.panelView = panelView;
        this.collageView = collageView;
        labelView = panelView.findViewById(R.id.stckr_edit_panel_label);
        editButton = panelView.findViewById(R.id.stckr_edit_panel_edit);
        deleteButton = panelView.findViewById(R.id.stckr_edit_panel_delete);
        editButton.setOnClickListener(v -> {
            // Editing applies only to text stickers; other kinds ignore the click.
            if (sticker instanceof TextStickerDrawable) {
                callback.onEditText((TextStickerDrawable) sticker);
            }
        });
        deleteButton.setOnClickListener(v -> {
            // Clicks while hidden find no sticker and do nothing.
            if (sticker != null) {
                callback.onDelete(sticker);
            }
        });
        // shown is still false here, so the toolbar gets no call.
        hide();
    }

    @StringRes
    public static int getLabelResId(StickerDrawable sticker) {
        return sticker instanceof TextStickerDrawable ? R.string.stckr_text_label : R.string.stckr_sticker_label;
    }

    /** Shows the panel for the sticker, or hides it for null. */
    public void show(StickerDrawable sticker) {
        if (sticker == null) {
            hide();
            return;
        }
        // Read before updating, so moving from one sticker to another is reported as a change
        // rather than a second show.
        boolean wasShown = shown;
        this.sticker = sticker;
        shown = true;
        int labelResId = getLabelResId(sticker);
        labelView.setText(labelResId);
        // The edit button follows the sticker kind; setControlsVisible(true) leaves this choice
        // alone.
        editButton.setVisibility(sticker instanceof TextStickerDrawable ? View.VISIBLE : View.GONE);
        setControlsVisible(true);
        if (editorToolbar != null) {
            if (wasShown) {
                editorToolbar.onPanelChanged(this, labelResId);
            } else {
                editorToolbar.onPanelShown(this, labelResId);
            }
        }
    }

    public void hide() {
        boolean wasShown = shown;
        shown = false;
        sticker = null;
        setControlsVisible(false);
        // Only a shown-to-hidden transition is reported, so repeated hide calls stay silent.
        if (wasShown && editorToolbar != null) {
            editorToolbar.onPanelHidden(this);
        }
    }

    public boolean isShown() {
        return shown;
    }

    public final void setControlsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the panel's layout space while hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        labelView.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
        // The edit button is only handled on hide, since show sets it per sticker kind.
        if (!visible) {
            editButton.setVisibility(visibility);
        }
    }
}
