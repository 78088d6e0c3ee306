/*
 * Asks the user to confirm leaving the current screen, with a Leave button and a Stay button. The
 * is_text flag chooses between the comments wording, which also gets a title, and the constructor
 * close alert. Leave either lets the activity handle toolbar back or finishes the screen or goes
 * back.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class LeaveDialogFragment extends BaseDialogFragment {

    public static LeaveDialogFragment show(Activity activity, boolean isText, boolean fromToolbar) {
        if (UtilsCommon.isDead(activity)) return null;

        LeaveDialogFragment dialog = new LeaveDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("from_toolbar", fromToolbar);
        args.putBoolean("is_text", isText);
        dialog.setArguments(args);

        // The activity must be an AppCompatActivity to supply a fragment manager.
        Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), dialog, "leave_dialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        if (bundle == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Both flags default to false when absent.
        final boolean fromToolbar = bundle.getBoolean("from_toolbar");
        final boolean isText = bundle.getBoolean("is_text");

        AlertDialog.Builder b = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog);
        b.setOnKeyListener(new OnAnalyticsBackKeyListener(this));
        b.setMessage(isText ? R.string.mixes_comments_leave_message : R.string.constructor_close_alert);
        b.setPositiveButton(R.string.mixes_comments_leave_leave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (UtilsCommon.isDead(LeaveDialogFragment.this)) return;
                FragmentActivity fragmentActivity = getActivity();
                // Activities that aren't a BaseActivity are left as they are when Leave is
                // pressed.
                if (fragmentActivity instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) fragmentActivity;
                    // When opened from the toolbar, handleToolbarBack is tried first, and
                    // finishOrGoBack runs only if it returns false. Otherwise finishOrGoBack runs
                    // directly.
                    if (!fromToolbar || !activity.handleToolbarBack()) {
                        activity.finishOrGoBack();
                    }
                }
            }
        });
        // With no listener, Stay just closes the dialog.
        b.setNeutralButton(R.string.mixes_comments_leave_stay, null);
        if (isText) {
            b.setTitle(R.string.mixes_comments_leave_title);
        }
        return b.create();
    }
}
