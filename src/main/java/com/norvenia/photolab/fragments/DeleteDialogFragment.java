/*
 * Shows a confirmation with a delete button and a cancel button, and passes whichever button is
 * pressed to the listener given to show. The type goes into the arguments as its ordinal, but the
 * message is the combo message, since COMBO is the only type there is.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Asks before deleting what the type names. The listener hears the button (BUTTON_POSITIVE
 * deletes); it is not kept across recreation, so a recreated dialog just closes.
 */
public class DeleteDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(DeleteDialogFragment.class);

    public enum Type {
        COMBO
    }

    public DialogInterface.OnClickListener listener;

    /**
     * Returns null without showing anything when the activity is dead. Otherwise the returned
     * dialog already holds the listener before it is shown.
     */
    public static DeleteDialogFragment show(FragmentActivity activity, Type type, DialogInterface.OnClickListener listener) {
        if (UtilsCommon.isDead(activity)) return null;
        DeleteDialogFragment dialog = new DeleteDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type.ordinal());
        dialog.setArguments(args);
        dialog.listener = listener;
        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no listener, the dialog dismisses itself but still returns the base class's Dialog,
        // because onCreateDialog must hand back a dialog even while it closes.
        if (listener == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // One wrapper serves both buttons and checks listener again at press time, so a listener
        // cleared after creation turns a press into a no-op.
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.delete_combo_message)
                .setPositiveButton(R.string.stckr_delete, onClick)
                .setNegativeButton(R.string.remove_user_photos_cancel, onClick)
                .create();
    }
}
