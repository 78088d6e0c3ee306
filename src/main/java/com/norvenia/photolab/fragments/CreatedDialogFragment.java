/*
 * Shows an alert saying the combo was created, with an OK button. When the composition carries a
 * non-empty docShareUrl, a second button shares that link. The composition reaches onCreateDialog
 * through the arguments under "created_mix", so it is still there when the dialog is recreated.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Tells that the combo was posted, and offers to share its link.
 */
public class CreatedDialogFragment extends BaseDialogFragment {

    public static final String TAG = UtilsCommon.getTag(CreatedDialogFragment.class);

    /**
     * Returns null without showing anything when the activity is dead, the composition is null, or
     * the activity is not an AppCompatActivity.
     */
    public static CreatedDialogFragment show(Activity activity, CompositionModel composition) {
        if (UtilsCommon.isDead(activity) || composition == null || !(activity instanceof AppCompatActivity)) {
            return null;
        }
        FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putParcelable("created_mix", composition);
        CreatedDialogFragment dialog = new CreatedDialogFragment();
        dialog.setArguments(args);
        Utils.showDialogFragment(fm, dialog, TAG);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CompositionModel composition = requireArguments().getParcelable("created_mix");
        // The link is null when the arguments hold no composition, and in that case no share
        // button is added.
        final String link = composition == null ? null : composition.docShareUrl;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
                .setMessage(R.string.combo_created)
                .setPositiveButton(R.string.ok, null);
        if (!TextUtils.isEmpty(link)) {
            builder.setNeutralButton(R.string.share_link, (dialog, which) -> {
                // The activity is checked again at click time because it may have died while the
                // dialog was open.
                if (!UtilsCommon.isDead(getActivity())) {
                    Utils.shareLink(getActivity(), link);
                }
            });
        }
        return builder.create();
    }
}
