package com.norvenia.stickers.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.norvenia.creepyartist.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;
import com.norvenia.stickers.controls.TextStickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.Icepick;

/**
 * Base of the screens that show a result in a CollageView and let the user put text stickers on
 * it. The view comes from the subclass (stckr_fragment_abs_editor or a layout with the same ids);
 * the image and collage come from the arguments "EXTRA_IMAGE_URI" and "EXTRA_COLLAGE", and after
 * recreation from the saved state.
 */
public abstract class AbsEditorFragment extends Fragment implements StickersImageView.OnStickerListener,
        EditPanel.Callback {

    public final PlusEditor plusEditor = new PlusEditor(this);
    public CollageView mCollageView;
    public EditPanel editPanel;
    public IAsyncImageLoader imageLoader;
    /** True while the result image is being loaded. */
    public boolean processing;
    /** The collage as it was when the view was last destroyed or restored, kept for saving. */
    private Bundle lastCollageState;

    /**
     * Loads the collage images with the signature of getCacheKey (the default one when it is
     * null), and tells the fragment when the result image is in.
     */
    public class AsyncImageLoader extends SimpleAsyncImageLoader {
        public AsyncImageLoader(RequestManager requestManager) {
            super(requestManager);
        }

        public Key getCacheKey(Uri uri) {
            return GlideUtils.getCacheKey(uri);
        }

        @Override
        public Key getSignature(Uri uri) {
            return getCacheKey(uri);
        }

        @Override
        public CollageView getCollageView() {
            return mCollageView;
        }

        @Override
        public Context getContext() {
            return AbsEditorFragment.this.getContext();
        }

        @Override
        public void onLoaded(Uri uri, StickerDrawable sticker) {
            if (sticker == null) {
                onImageLoaded();
            }
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable sticker, Exception exception) {
            super.onLoadFailed(uri, sticker, exception);
            if (sticker == null) {
                onImageLoaded();
            }
        }
    }

    public IAsyncImageLoader createImageLoader(RequestManager requestManager) {
        return new AsyncImageLoader(requestManager);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the subclass's @State fields (saved by its NAME$$Icepick saver).
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (savedInstanceState != null) {
            lastCollageState = savedInstanceState.getBundle("collage_state");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCollageView = view.findViewById(R.id.collageView);
        imageLoader = createImageLoader(Glide.with(this));
        mCollageView.setImageLoader(imageLoader);

        View panelView = view.findViewById(R.id.bottom_panel);
        if (panelView != null) {
            editPanel = new EditPanel(panelView, mCollageView, this);
            editPanel.editorToolbar = getEditorToolbar();
        }
        plusEditor.attach(view);

        Bundle arguments = getArguments();
        Uri imageUri = arguments == null ? null : (Uri) arguments.getParcelable("EXTRA_IMAGE_URI");
        Bundle collage = savedInstanceState != null ? savedInstanceState.getBundle("collage_state")
                : arguments == null ? null : arguments.getBundle("EXTRA_COLLAGE");
        setImage(imageUri, collage);
        // Set after the first image, so subclasses hear of sticker changes only once their view
        // is set up.
        mCollageView.stickerListener = this;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
        Bundle state = getCollageState();
        if (state == null) {
            state = lastCollageState;
        }
        if (state != null) {
            outState.putBundle("collage_state", state);
        }
    }

    @Override
    public void onDestroyView() {
        plusEditor.detach();
        if (mCollageView != null) {
            lastCollageState = getCollageState();
            mCollageView.stickerListener = null;
        }
        mCollageView = null;
        editPanel = null;
        super.onDestroyView();
    }

    /**
     * Shows the image with the stickers of the collage bundle (the image uri of the bundle is
     * replaced by the given one).
     */
    public void setImage(Uri imageUri, @Nullable Bundle collage) {
        if (mCollageView == null) {
            return;
        }
        closeEditPanel();
        mCollageView.loadFromBundle(collage);
        processing = imageUri != null;
        mCollageView.setImageUri(imageUri);
        refreshAddButton();
        refreshMenu();
    }

    public void onImageLoaded() {
        processing = false;
        if (!UtilsCommon.isDead(this)) {
            refreshAddButton();
            refreshMenu();
        }
    }

    /** The host's toolbar menu follows whether an image is shown; the editor itself has none. */
    public void refreshMenu() {
    }

    /** A copy of the collage (image uri and stickers), or null without a view. */
    public Bundle getCollageState() {
        if (mCollageView == null) {
            return null;
        }
        Bundle state = new Bundle();
        mCollageView.prepareForSave();
        mCollageView.saveState(state);
        return state;
    }

    public boolean isProcessing() {
        return processing;
    }

    /** The editor has no tutorial of its own; a host with one returns true. */
    public boolean isTutorialSupported() {
        return false;
    }

    public boolean isResultScreen() {
        return false;
    }

    @Nullable
    public EditPanel.EditorToolbar getEditorToolbar() {
        return null;
    }

    public boolean canAddEffects() {
        return false;
    }

    public boolean canAddGif() {
        return false;
    }

    public boolean canAddPostprocessing() {
        return canAddEffects() || canAddGif();
    }

    @DrawableRes
    public int getFabIconRes() {
        return R.drawable.stckr_ic_add;
    }

    public void refreshAddButton() {
        if (plusEditor.plusControl != null) {
            plusEditor.plusControl.setIcon(getFabIconRes());
        }
    }

    public void onMenuAction(int id) {
        if (UtilsCommon.isDead(this) || isProcessing()) {
            return;
        }
        if (id == R.id.add_text) {
            EditTextDialogFragment.show(this, null, -1);
        }
    }

    /**
     * Result of EditTextDialogFragment: a new text (index -1) or the new text of sticker index; a
     * null text removes that sticker.
     */
    public void onTextEdited(int stickerIndex, @Nullable String text) {
        if (mCollageView == null) {
            return;
        }
        StickerDrawable sticker = stickerIndex >= 0 && stickerIndex < mCollageView.stickers.size()
                ? mCollageView.stickers.get(stickerIndex) : null;
        if (sticker instanceof TextStickerDrawable) {
            if (text == null) {
                mCollageView.removeSticker(sticker);
                plusEditor.onTextAddRemoved();
            } else {
                ((TextStickerDrawable) sticker).setText(text);
            }
        } else if (text != null) {
            TextStickerDrawable textSticker = new TextStickerDrawable(getContext(), text);
            mCollageView.addSticker(textSticker);
            mCollageView.setFocusedSticker(textSticker);
            plusEditor.onTextAddRemoved();
        }
    }

    public void closeEditPanel() {
        if (mCollageView != null) {
            mCollageView.setFocusedSticker(null);
        }
        if (editPanel != null) {
            editPanel.hide();
        }
    }

    /** The toolbar menu was opened or used: the editor's own controls close. */
    public void onToolbarMenuUsed() {
        if (plusEditor.popups != null) {
            plusEditor.popups.hide();
        }
        closeEditPanel();
    }

    /** Stickers were added or removed. */
    public void onStickersUpdated() {
    }

    @Override
    public void onStickerFocused(StickerDrawable sticker) {
        if (editPanel != null) {
            editPanel.show(sticker);
        }
    }

    /** A tap on a text opens it for editing. */
    @Override
    public void onStickerTapped(StickerDrawable sticker) {
        if (sticker instanceof TextStickerDrawable && mCollageView != null && mCollageView.editable && !isProcessing()) {
            onEditText((TextStickerDrawable) sticker);
        }
    }

    @Override
    public void onStickersChanged() {
        onStickersUpdated();
    }

    @Override
    public void onEditText(TextStickerDrawable sticker) {
        if (mCollageView != null) {
            EditTextDialogFragment.show(this, sticker.text, mCollageView.stickers.indexOf(sticker));
        }
    }

    @Override
    public void onDelete(StickerDrawable sticker) {
        if (mCollageView == null) {
            return;
        }
        mCollageView.removeSticker(sticker);
        if (sticker instanceof TextStickerDrawable) {
            plusEditor.onTextAddRemoved();
        }
    }
}
