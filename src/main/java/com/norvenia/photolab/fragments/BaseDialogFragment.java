/*
 * Base dialog fragment that prepares argument and saved-state bundles and saves and restores
 * Icepick fields around the normal lifecycle. It also offers a key listener that reports
 * back-button presses to analytics under a name taken from the fragment's class tag or given
 * explicitly. The listener never consumes the key.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.Icepick;

public class BaseDialogFragment extends AppCompatDialogFragment {

    @Deprecated
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is called ahead of super.onCreate, so the bundles are prepared before the framework
        // restores from savedInstanceState.
        UtilsCommon.setupBundles(getContext(), getArguments(), savedInstanceState);
        super.onCreate(savedInstanceState);
        // Icepick restores annotated fields after the framework restore; onSaveInstanceState
        // mirrors this by saving after super.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    public static class OnAnalyticsBackKeyListener implements DialogInterface.OnKeyListener {
        public final Context context;
        public final String analyticsName;

        public OnAnalyticsBackKeyListener(Fragment fragment) {
            this.analyticsName = UtilsCommon.getTag(fragment.getClass());
            this.context = fragment.getContext();
        }

        public OnAnalyticsBackKeyListener(Fragment fragment, String analyticsName) {
            this.analyticsName = analyticsName;
            this.context = fragment.getContext();
        }

        public boolean shouldSkipBackAnalytics() {
            return false;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Only the key-up of back (or a null event) counts, so one press is logged once rather
            // than on both down and up.
            boolean isBackPressed = keyCode == KeyEvent.KEYCODE_BACK && (event == null || event.getAction() == KeyEvent.ACTION_UP);
            if (!UtilsCommon.isInvalid(context) && isBackPressed && !shouldSkipBackAnalytics()) {
                AnalyticsEvent.backButtonPressed(context, false, analyticsName);
            }
            // Returning false leaves the back key to the dialog's default handling.
            return false;
        }
    }
}
