package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Warns that the effect changes how a person's ethnicity looks, before the photo is chosen. The
 * callback hears the button pressed, or the dialog being closed without one.
 */
public class NationsWarningDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(NationsWarningDialogFragment.class);

    public interface Callback {
        /**
         * DialogInterface.BUTTON_POSITIVE to go on, BUTTON_NEGATIVE to leave.
         */
        void onButtonClick(int result);

        void onClosed();
    }

    public Callback callback;
    public boolean buttonClicked;

    public static NationsWarningDialogFragment show(FragmentActivity activity, long templateId, boolean cancelable,
                                                    Callback callback) {
        if (UtilsCommon.isDead(activity)) return null;
        NationsWarningDialogFragment dialog = new NationsWarningDialogFragment();
        Bundle args = new Bundle();
        args.putLong("template_id", templateId);
        args.putBoolean("cancelable", cancelable);
        dialog.setArguments(args);
        dialog.callback = callback;
        Utils.showDialogFragment(activity.getSupportFragmentManager(), dialog, TAG);
        return dialog;
    }

    /**
     * Gives a dialog restored after recreation the new screen's callback.
     */
    public static void restoreCallback(FragmentActivity activity, Callback callback) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof NationsWarningDialogFragment) {
            ((NationsWarningDialogFragment) fragment).callback = callback;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean cancelable = getArguments() != null && getArguments().getBoolean("cancelable");
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            buttonClicked = true;
            if (callback != null) {
                callback.onButtonClick(which);
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.nations_warning_title)
                .setMessage(R.string.nations_warning_message)
                .setPositiveButton(R.string.nations_warning_continue, onClick)
                .setNegativeButton(R.string.remove_user_photos_cancel, onClick)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // closed with back or outside the dialog; a dismiss for recreation has no button either,
        // but then the activity is changing and the restored dialog goes on
        FragmentActivity activity = getActivity();
        if (!buttonClicked && callback != null && activity != null && !activity.isChangingConfigurations()) {
            callback.onClosed();
        }
    }
}
