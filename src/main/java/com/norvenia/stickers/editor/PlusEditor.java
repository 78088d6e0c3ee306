package com.norvenia.stickers.editor;

import android.view.View;
import android.view.ViewGroup;

import com.norvenia.creepyartist.R;
import com.norvenia.stickers.fragments.AbsEditorFragment;

/**
 * The add button of the editor and its popups. A tap opens the popups when the host put actions
 * into them, else it starts adding a text.
 */
public class PlusEditor {

    public interface OnTextAddRemovedListener {
        void onStickersUpdated();
    }

    public final AbsEditorFragment fragment;
    public PlusControl plusControl;
    public Popups popups;
    public OnTextAddRemovedListener onTextAddRemovedListener;

    public PlusEditor(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    public void attach(View root) {
        plusControl = root.findViewById(R.id.add);
        ViewGroup popupsContainer = root.findViewById(R.id.stckr_popups);
        if (plusControl == null || popupsContainer == null) {
            return;
        }
        popups = new Popups(root.getContext(), plusControl, popupsContainer, fragment::onMenuAction);
        plusControl.setOnClickListener(v -> {
            if (fragment.isProcessing()) {
                return;
            }
            if (popups != null && !popups.isEmpty()) {
                popups.toggle();
            } else {
                fragment.onMenuAction(R.id.add_text);
            }
        });
    }

    public void detach() {
        if (popups != null) {
            popups.hide();
        }
        plusControl = null;
        popups = null;
    }

    /** Called when a text sticker was added or removed. */
    public void onTextAddRemoved() {
        if (onTextAddRemovedListener != null) {
            onTextAddRemovedListener.onStickersUpdated();
        }
    }
}
