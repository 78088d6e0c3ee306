/*
 * Asks users signed in through Instagram to move to a Facebook login, or tells them that data is
 * being transferred from Facebook or Google. showIfNeeded shows the Instagram prompt only when the
 * stored provider is Instagram, no dialog with this tag exists, and the last "not now" was over an
 * hour ago. The Type travels as an ordinal in the arguments; onCreateDialog validates it and
 * builds the title, message and buttons for it. Clicks go to the callback when one is set.
 * Otherwise the positive button on the Instagram prompt opens the migration login screen.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class InstagramMigrateDialogFragment extends BaseDialogFragment implements
        DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public static final String tag = UtilsCommon.getTag(InstagramMigrateDialogFragment.class);
    private static final String ARG_TYPE = "type";
    /**
     * A static value held in memory, set only when the user picks the negative button on
     * LOGGED_IN_IG. It starts at 0, so the first check always passes the time test.
     */
    public static long lastDialogTime;
    public Type type;
    public Callback callback;

    public interface Callback {
        void onMigrateChoice(DialogInterface dialog, int which, Type type);
    }

    public static enum Type {LOGGED_IN_IG, MERGE_FB, MERGE_GOOGLE}

    public static void showIfNeeded(FragmentActivity fa) {
        if (UtilsCommon.isDead(fa)) return;
        // 3600000 ms is one hour. If the user picks "not now" at time t, the prompt returns only
        // once currentTimeMillis() − t exceeds 3,600,000.
        if (SocialProvider.Instagram.equals(UserToken.getSocialProvider(fa))
                && (findDialog(fa) == null)
                && ((System.currentTimeMillis() - lastDialogTime) > 3600000L)) {
            show(fa, Type.LOGGED_IN_IG, null);
        }
    }

    public static InstagramMigrateDialogFragment findDialog(FragmentActivity fa) {
        if (UtilsCommon.isDead(fa)) return null;

        Fragment fragment = fa.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof InstagramMigrateDialogFragment) {
            return (InstagramMigrateDialogFragment) fragment;
        }

        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // A missing value gives -1. With three types, only 0, 1 and 2 are valid; anything else
        // dismisses and returns the base dialog.
        int typeIndex = bundle.getInt(ARG_TYPE, -1);
        if ((typeIndex < 0) || (typeIndex >= Type.values().length)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // Also stored in the field, because onClick branches on it.
        final Type type = this.type = Type.values()[typeIndex];

        final Context dialogContext = getContext();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_migrate_ig_to_fb, null, false);
        TextView title = dialogView.findViewById(android.R.id.title);
        TextView message = dialogView.findViewById(android.R.id.message);

        AlertDialog.Builder b = new AlertDialog.Builder(dialogContext, R.style.Theme_Photo_Styled_Dialog_FbShare);

        // The analytics listener runs first, then every key is consumed. Together with
        // setCancelable(false), this means the dialog closes only through its buttons.
        b.setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                super.onKey(dialog, keyCode, event);
                return true;
            }
        });

        b.setView(dialogView);

        switch (type) {
            case LOGGED_IN_IG:
                title.setText(R.string.migrate_ig_to_fb_dialog1_title);
                message.setText(R.string.migrate_ig_to_fb_dialog1_message);

                b.setPositiveButton(R.string.migrate_ig_to_fb_dialog1_login_via_fb, this);
                b.setNegativeButton(R.string.migrate_ig_to_fb_dialog1_not_now, this);
                break;
            case MERGE_FB:
            case MERGE_GOOGLE:
                title.setVisibility(View.GONE);
                // Both merge types hide the title, put the provider's name into the message and
                // offer a single OK button.
                message.setText(getString(R.string.migrate_ig_to_fb_dialog6_transferring_data,
                        type == Type.MERGE_FB ? "Facebook" : "Google"));

                b.setPositiveButton(R.string.ok, this);
                break;
        }

        b.setCancelable(false);
        final Dialog alertDialog = b.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) return;

        final Context context = getActivity();

        // Only "not now" on the Instagram prompt starts the one-hour pause. The merge types never
        // touch it.
        if ((type == Type.LOGGED_IN_IG) && (which == AlertDialog.BUTTON_NEGATIVE)) {
            lastDialogTime = System.currentTimeMillis();
        }

        // A callback replaces the default handling completely, so the login screen is not opened
        // in that case.
        if (callback != null) {
            callback.onMigrateChoice(dialog, which, type);
        } else {
            switch (type) {
                case LOGGED_IN_IG:
                    if (which == AlertDialog.BUTTON_POSITIVE) {
                        context.startActivity(
                                CompositionLoginActivity.createIntentWithOptions(
                                        context,
                                        CompositionLoginActivity.From.Migrate,
                                        -1L,
                                        false,
                                        true));
                    }
                    break;
            }
        }

    }

    public static InstagramMigrateDialogFragment show(FragmentActivity fa, Type type, Callback callback) {
        if (UtilsCommon.isDead(fa)) return null;
        final InstagramMigrateDialogFragment dialog = new InstagramMigrateDialogFragment();
        Bundle bundle = new Bundle();
        // The ordinal is stored here and read back by index in onCreateDialog.
        bundle.putInt(ARG_TYPE, type.ordinal());
        dialog.setArguments(bundle);
        if (callback != null) {
            dialog.callback = callback;
        }
        Utils.showDialogFragment(fa.getSupportFragmentManager(), dialog, tag);
        return dialog;
    }
}
