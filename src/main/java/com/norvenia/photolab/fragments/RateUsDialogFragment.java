/*
 * Decides when to ask the user to rate the app, shows a two-button dialog, and records a rating in
 * the host activity's private preferences. showIfNeeded passes only if this version code was not
 * yet recorded, the last rating is not within seven days, and a per-call counter reaches a
 * multiple of 6. openMarketAndRecord opens the store page and stores the version, the time and the
 * counter. Any button click, or cancelling, finishes the host activity.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.concurrent.TimeUnit;

public class RateUsDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(RateUsDialogFragment.class);

    public static final long SEVEN_DAYS_MILLIS = TimeUnit.DAYS.toMillis(7L);
    public static final long FOURTEEN_DAYS_MILLIS = TimeUnit.DAYS.toMillis(14L);
    public static final long THREE_DAYS_MILLIS = TimeUnit.DAYS.toMillis(3L);

    /**
     * With check true, a call that would show returns false without saving the counter. For
     * example, a stored 5 becomes 6 but is not saved, so the next call with check false computes 6
     * again and shows.
     */
    public static boolean showIfNeeded(@NonNull final FragmentActivity activity, boolean check) {

        if (UtilsCommon.isActivityDead(activity)) {
            return false;
        }

        // If the lookup fails, versionCode stays 0, and the stored-version test below then always
        // returns false.
        int versionCode = 0;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Throwable tr) {
            Log.e(TAG, "show", tr);
        }

        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        // The TAG key holds the version code recorded after a rating, so no prompt appears again
        // until the version code grows.
        if (sp.getInt(TAG, 0) >= versionCode) {
            return false;
        }

        long oldTime = sp.getLong("last_rate_time", 0);
        long curTime = System.currentTimeMillis();
        // Suppresses the prompt for seven days after a rating, e.g. rated on day 0 and asked again
        // on day 3 gives false, while day 8 proceeds. If the stored time lies in the future, the
        // window is ignored.
        if (oldTime + SEVEN_DAYS_MILLIS > curTime && oldTime < curTime) {
            return false;
        }

        // The default is 1, so successive calls give 2, 3, 4, 5, 6, and the fifth call shows;
        // later calls show at 12, 18 and so on.
        int counter = sp.getInt("result_counter", 1);
        counter++;

        boolean show = (counter % 6) == 0;

        if (check && show) {
            return false;
        }

        sp.edit().putInt("result_counter", counter).apply();
        if (!show) {
            return false;
        }

        RateUsDialogFragment fragment = new RateUsDialogFragment();
        Utils.showDialogFragment(activity.getSupportFragmentManager(), fragment, TAG);
        return true;
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (UtilsCommon.isFragmentDead(this)) {
            return;
        }

        final Activity activity = getActivity();
        // Any button other than positive is reported as "skip".
        AnalyticsEvent.rateUsDialogClick(activity, (which == AlertDialog.BUTTON_POSITIVE) ? "accept" : "skip");

        switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                openMarketAndRecord(activity);
                // falls through to dismiss the dialog
            case AlertDialog.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
        }

        // The host is finished after either button, as with a cancel.
        final Activity host = getActivity();
        if (host != null) {
            host.finish();
        }
    }

    /**
     * Recording happens only after startActivity returns, so an ActivityNotFoundException leaves
     * the preferences unchanged and shows an error. Other exceptions are not caught here.
     */
    public static void openMarketAndRecord(@NonNull final Activity activity) {
        try {
            activity.startActivity(BuildConfig.MARKET.getMarketIntent(activity, activity.getPackageName(), "result", "rate_us_dialog"));

            int versionCode = 0;
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionCode = pi.versionCode;
            } catch (Throwable tr) {
                Log.e(RateUsDialogFragment.TAG, "onClick", tr);
            }

            SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
            // The record is written only for a new version code, so rating twice in one version
            // does not move last_rate_time. The counter is set to 6, so the next call gives 7 and,
            // once a newer version allows prompts again, the next show comes at 12.
            if (!sp.contains(TAG) || sp.getInt(TAG, 0) != versionCode) {
                sp.edit().putInt(TAG, versionCode)
                        .putLong("last_rate_time", System.currentTimeMillis())
                        .putInt("result_counter", 6)
                        .apply();
            }

        } catch (ActivityNotFoundException ex) {
            ErrorHandler.showError(activity, ex);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The app name is formatted into the rate text. Both buttons route to onClick.
        String text = getString(R.string.rate_us_text, getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.rate_us_title)
                .setMessage(text)
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this);

        return builder.create();
    }
}
