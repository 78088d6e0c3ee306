package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A spinner with a message, shown while a share or post job runs. Cancelling it (back or a tap
 * outside) calls onCancelListener, which the host sets again after recreation.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(ProgressDialogFragment.class);

    public interface OnCancelListener {
        void onCancel();
    }

    public OnCancelListener onCancelListener;

    /** Shows the dialog with the message; null when the manager can't take it now. */
    public static ProgressDialogFragment show(Context context, FragmentManager fm, @StringRes int messageResId) {
        if (fm == null || fm.isStateSaved() || fm.isDestroyed()) {
            return null;
        }
        dismiss(fm);
        Bundle args = new Bundle();
        args.putInt("message", messageResId);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        fm.beginTransaction().add(fragment, TAG).commitNow();
        return fragment;
    }

    /** Dismisses the shown dialog; returns whether there was one. */
    public static boolean dismiss(FragmentManager fm) {
        if (fm == null || fm.isDestroyed()) {
            return false;
        }
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        int messageResId = getArguments() == null ? 0 : getArguments().getInt("message");
        if (messageResId != 0) {
            dialog.setMessage(getString(messageResId));
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel();
        }
    }
}
