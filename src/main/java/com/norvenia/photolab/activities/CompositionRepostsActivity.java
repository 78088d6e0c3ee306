/*
 * Shows the reposts of a composition and can be opened through createIntent or through
 * createDeepLinkIntent, which adds a from_deep_link flag. onCreate finishes the activity right
 * after base setup. When the flag is present, either in the restored mFromDeepLink or in the
 * intent, Up navigation opens NewPhotoChooserActivity in place of the default parent.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionRepostsActivityPortrait;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionRepostsActivity extends ToolbarActivity {

    public static final String TAG = UtilsCommon.getTag(CompositionRepostsActivity.class);

    @State
    public CompositionModel mCompositionModel;

    /**
     * Boxed, so null means not set; getSupportParentActivityIntent then falls back to the intent
     * extra.
     */
    @State
    public Boolean mFromDeepLink;

    public static Intent createIntent(Context context, CompositionModel model) {
        // The model is stored under the TemplateModel.EXTRA key, and the portrait subclass is
        // targeted while Utils.isPortraitOnly holds.
        return new Intent(context, Utils.isPortraitOnly() ? CompositionRepostsActivityPortrait.class : CompositionRepostsActivity.class)
                .putExtra(TemplateModel.EXTRA, model);
    }

    public static Intent createDeepLinkIntent(Context context, CompositionModel model) {
        return createIntent(context, model).putExtra("from_deep_link", true);
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.stckr_ic_close);
        setTitleResource(R.string.mixes_reposts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        if ((mFromDeepLink != null && mFromDeepLink)
                || (getIntent() != null && getIntent().getBooleanExtra("from_deep_link", false))) {
            Intent intent = NewPhotoChooserActivity.createDeepLinkIntent(this, mCompositionModel);
            // NEW_TASK with CLEAR_TOP starts the chooser as a new task or clears the activities
            // above an existing instance of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }

        return super.getSupportParentActivityIntent();
    }
}
