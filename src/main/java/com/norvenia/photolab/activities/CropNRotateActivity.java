/*
 * Hosts the crop and rotate step for one or more photos. The two factories pack the session id,
 * template, photo count, selected models and an upload-wait flag into the intent extras. onCreate
 * keeps those extras in mExtras and passes them to the crop fragment as its arguments.
 * finishAfterTransition stops the animation on the crop fragment's FAB before the exit transition
 * runs.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.CropNRotateMultiFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CropNRotateActivity extends UploaderSensitiveActivity {
    @SuppressWarnings("unused")
    public static final String TAG = UtilsCommon.getTag(CropNRotateActivity.class);

    /**
     * Extras from the starting intent, taken on first creation and kept across recreation through
     * saved state.
     */
    @State
    public Bundle mExtras;

    public static Intent createCropIntent(Context context, double sessionId, TemplateModel template,
                                          int photosCount, CropNRotateModel[] selectedModels) {
        // Builds the same intent as the upload variant, with wait_for_upload set to false.
        return createCropIntentWithUpload(context, sessionId, template, photosCount, selectedModels, false);
    }

    public static Intent createCropIntentWithUpload(Context context, double sessionId, TemplateModel template,
                                                    int photosCount, CropNRotateModel[] selectedModels, boolean waitForUpload) {
        return new Intent(context, Utils.isPortraitOnly() ? CropNRotateActivityPortrait.class : CropNRotateActivity.class)
                .putExtra("session_id", sessionId)
                .putExtra(TemplateModel.EXTRA, template)
                .putExtra("count", photosCount)
                .putExtra(CropNRotateModel.TAG, selectedModels)
                .putExtra("wait_for_upload", waitForUpload);
    }

    @Override
    public void showInitialTitle() {
        super.showInitialTitle();
        setTitleResource(R.string.crop_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mExtras = getIntent().getExtras();
            // Sets show_fab_immediately to true on the intent unless the caller has already set
            // that key.
            if (mExtras != null && !mExtras.containsKey("show_fab_immediately")) {
                getIntent().putExtra("show_fab_immediately", true);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment cropNRotateFr = fm.findFragmentByTag(CropNRotateFragment.TAG);

        // A new fragment is committed on first creation or when none is found under the tag;
        // otherwise the restored fragment is kept. A count above 1 picks the multi-photo fragment:
        // 3 photos get CropNRotateMultiFragment and 1 photo gets CropNRotateFragment, and both use
        // CropNRotateFragment.TAG.
        if (cropNRotateFr == null || savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            cropNRotateFr = mExtras.getInt("count") > 1
                    ? new CropNRotateMultiFragment() : new CropNRotateFragment();
            cropNRotateFr.setArguments(mExtras);
            ft.replace(R.id.content_frame, cropNRotateFr, CropNRotateFragment.TAG).commit();
        }
    }

    @Override
    public void finishAfterTransition() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CropNRotateFragment.TAG);
        if (fragment instanceof CropNRotateFragment) {
            CropNRotateFragment cropFragment = (CropNRotateFragment) fragment;
            ImageButton fab = cropFragment.fabButton;
            if (fab != null) {
                Animation animation = fab.getAnimation();
                if (animation != null) {
                    // Detaching the listener before clearing means the animation callbacks no
                    // longer reach the fragment once the screen is closing.
                    animation.setAnimationListener(null);
                }
                cropFragment.fabButton.clearAnimation();
            }
        }
        super.finishAfterTransition();
    }

}
