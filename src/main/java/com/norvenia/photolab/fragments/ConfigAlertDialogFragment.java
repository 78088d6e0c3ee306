/*
 * Builds a dialog from a config Alert, with a localized title, a message that can be formatted
 * with one argument, an optional remote image, an OK button and an optional cancel button, each of
 * which can take a configured text color. show() packs the alert, link model, button-style flag
 * and format argument into the fragment arguments, and onCreateDialog unpacks them. Both button
 * styles send the OK press to onClick, which runs the link action only when a cancel button is
 * configured. With the default button style, the dialog dismisses itself on pause.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Preview;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Locale;

public class ConfigAlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(ConfigAlertDialogFragment.class);
    /**
     * Assigned in onCreateDialog; stays null if the arguments lack an alert.
     */
    public Alert alert;
    public LinkModel linkModel;
    /**
     * When true, OK is a button inside the custom layout rather than the AlertDialog's own
     * positive button.
     */
    public boolean customBtnStyle;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        // The link action runs only on the positive button, and only when the alert also has a
        // cancel button; a single-OK alert just closes. The host activity must be a BaseActivity,
        // or the cast throws.
        if(which == DialogInterface.BUTTON_POSITIVE && linkModel != null && alert != null && alert.buttonCancel != null) {
            linkModel.onClick((BaseActivity) getActivity(), null, true);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();

        // With no alert, the dialog is dismissed and the base dialog is still returned, because
        // this method must return a non-null Dialog.
        if (arguments == null || (alert = arguments.getParcelable(Alert.TAG)) == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        linkModel = arguments.getParcelable(LinkModel.TAG);
        customBtnStyle = arguments.getBoolean("custom_btn_style");

        String messageArg = arguments.getString("message_format_argument");
        Context context = getContext();
        View layout = LayoutInflater.from(context).inflate(R.layout.config_alert_dialog, null, false);
        final ImageView imageView = layout.findViewById(android.R.id.icon);
        TextView titleView = layout.findViewById(android.R.id.title);
        TextView textView1 = layout.findViewById(android.R.id.text1);

        titleView.setText(LocalizedString.getLocalized(context, alert.title));

        String message = LocalizedString.getLocalized(context, alert.message);
        if(messageArg != null) {
            // Formats with Locale.US. For example, the message "Added %s" with the argument "3
            // items" becomes "Added 3 items". A conversion such as %d would throw, because the
            // argument is a String.
            message = String.format(Locale.US, message, messageArg);
        }

        textView1.setText(message);

        // The image is hidden when the alert has no image or its URL is empty.
        String imageUrl = alert.image == null ? null : alert.image.url;
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        }
        else {
            final ProgressBar progress = layout.findViewById(android.R.id.progress);
            Utils.tintProgressBar(progress, R.color.gray);
            imageView.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            // Both callbacks return false, so Glide still puts the loaded image or the error
            // placeholder into the view; the only extra step is hiding the spinner.
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    hideProgress();
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    hideProgress();
                    return false;
                }

                public final void hideProgress() {
                    // Glide can call back after the fragment is dead, so the spinner is left alone
                    // then.
                    if (UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                }
            };
            RequestBuilder<Drawable> builder = Glide.with(this).load(Utils.parseUri(imageUrl)).error(R.drawable.image_error_placeholder);
            Preview.Size size = alert.image.size;
            // The configured size goes through dpToPx and is used both for the view's layout
            // params and as the Glide override, so the decoded image matches the view.
            if(size != null && size.isValid()) {
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = UtilsCommon.dpToPx(alert.image.size.width);
                lp.height = UtilsCommon.dpToPx(alert.image.size.height);
                builder.override(lp.width, lp.height);
                imageView.setLayoutParams(lp);
            }
            builder.listener(listener).into(imageView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog);
        builder.setView(layout);

        // The layout button has to call onClick and dismiss on its own, whereas AlertDialog's own
        // positive button dismisses automatically after calling this listener.
        if (customBtnStyle) {
            Button button = layout.findViewById(android.R.id.button1);
            button.setText(LocalizedString.getLocalized(context, alert.buttonOk));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> {
                if (UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                    return;
                }
                // The dialog argument is null here; onClick does not use it.
                onClick(null, DialogInterface.BUTTON_POSITIVE);
                dismissAllowingStateLoss();
            });
        } else {
            builder.setPositiveButton(LocalizedString.getLocalized(context, alert.buttonOk), this);
        }

        if (alert.buttonCancel != null) {
            // Cancel clicks also reach onClick, which ignores any button that is not positive.
            builder.setNegativeButton(LocalizedString.getLocalized(context, alert.buttonCancel), this);
        }

        Integer okTextColor = UtilsCommon.parseColor(alert.buttonOkTextColor);
        Integer cancelTextColor = UtilsCommon.parseColor(alert.buttonCancelTextColor);

        AlertDialog dialog = builder.create();

        // AlertDialog buttons exist only once the dialog is shown, so the colors are applied in
        // the show listener. Each color applies only if parsing gave a non-null value.
        if (okTextColor != null || cancelTextColor != null) {
            dialog.setOnShowListener(dialogInterface -> {
                if (UtilsCommon.isDead(ConfigAlertDialogFragment.this)) {
                    return;
                }
                if (okTextColor != null) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setTextColor(okTextColor);
                    }
                }
                if (cancelTextColor != null) {
                    Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (button != null) {
                        button.setTextColor(cancelTextColor);
                    }
                }
            });
        }
        return dialog;
    }

    @Override
    public void onPause() {
        // Only the default style dismisses on pause; a custom-style dialog stays open across pause
        // and resume.
        if (!customBtnStyle) {
            dismissAllowingStateLoss();
        }
        super.onPause();
    }

    /**
     * Returns false and adds nothing if a dialog with this TAG already exists, which stops
     * duplicates. The items string becomes the message format argument. commitAllowingStateLoss
     * lets this run after the activity has saved its state.
     */
    public static boolean show(FragmentActivity fragmentActivity, Alert alert, LinkModel linkModel, boolean customBtnStyle, String items) {
        FragmentManager fm = fragmentActivity.getSupportFragmentManager();

        if(fm.findFragmentByTag(TAG) instanceof ConfigAlertDialogFragment) return false;

        ConfigAlertDialogFragment fragment = new ConfigAlertDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(Alert.TAG, alert);
        args.putParcelable(LinkModel.TAG, linkModel);
        args.putBoolean("custom_btn_style", customBtnStyle);
        args.putString("message_format_argument", items);

        fragment.setArguments(args);
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(fragment, TAG);
        ft.commitAllowingStateLoss();

        return true;
    }
}
