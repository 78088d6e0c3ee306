/*
 * Shows a template's tutorial web page in a dialog with an OK button, and records per template
 * that it was shown. show checks, in order, that there is a url and a live activity, that the
 * tutorial wasn't shown before unless forced, and that the fragment manager can take a new dialog,
 * then passes the url in the arguments and the dismiss listener in a field. onCreateDialog loads
 * that url into a WebView, and onDismiss hands the dismissal on to the listener.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * The template's tutorial page (its "tutorial" url) in a dialog over the photo chooser. Shown by
 * itself once per template, and again whenever asked from the help icon.
 */
public class PhotoChooserWebTutorialDialogFragment extends BaseDialogFragment {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserWebTutorialDialogFragment.class);
    public static final String EXTRA_URL = "url";

    public DialogInterface.OnDismissListener dismissListener;

    public static String getTutorialUrl(TemplateModel template) {
        return template == null ? null : template.tutorial;
    }

    public static String getTutorialName(TemplateModel template) {
        // Called from show only after getTutorialUrl returned a non-empty url, which rules out a
        // null template there; template id 42 gives "photo_chooser_web_tutorial_42".
        return "photo_chooser_web_tutorial_" + template.id;
    }

    /**
     * Returns true when the dialog is shown: the template has a tutorial, and it was not shown
     * before unless force is set.
     */
    public static boolean show(FragmentActivity activity, TemplateModel template,
                               DialogInterface.OnDismissListener dismissListener, boolean force) {
        String url = getTutorialUrl(template);
        if (TextUtils.isEmpty(url) || UtilsCommon.isDestroyed(activity)) {
            return false;
        }
        if (!force && Utils.isTutorialShown(activity, getTutorialName(template))) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // Showing after the state is saved would throw, and the tag lookup keeps a second copy
        // from stacking on one already shown.
        if (fm.isStateSaved() || fm.findFragmentByTag(TAG) != null) {
            return false;
        }
        PhotoChooserWebTutorialDialogFragment fragment = new PhotoChooserWebTutorialDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragment.setArguments(args);
        fragment.dismissListener = dismissListener;
        fragment.show(fm, TAG);
        // Marked even when force is set, so a later non-forced call for the same template returns
        // false.
        Utils.setTutorialShown(activity, getTutorialName(template));
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.photo_chooser_web_tutorial_dialog, null);
        WebView webView = view.findViewById(R.id.web_view);
        // With a WebViewClient set, links tapped in the page load inside this view instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        // The url comes from the arguments, which are kept across recreation; dismissListener is a
        // plain field and is null in a recreated fragment.
        webView.loadUrl(requireArguments().getString(EXTRA_URL));
        return new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
