/*
 * Comments screen for one composition. Its intents carry the composition under
 * TemplateModel.EXTRA; for a reply they also carry the parent comment as JSON and a from_deep_link
 * flag. That flag, taken from state or the intent, picks the navigation icon and the up target: a
 * deep-link parent with new-task and clear-top flags, or the base parent. onCreate finishes the
 * activity right after base setup.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionCommentsActivity extends ToolbarActivity {

    /**
     * Extra key for the parent comment, which Gson serializes to JSON.
     */
    public static final String EXTRA_COMMENTS_ACTIVITY_COMMENT = "comment_json";

    private static final String TAG = UtilsCommon.getTag(CompositionCommentsActivity.class);

    @State
    public CompositionModel mCompositionModel;
    @State
    public Boolean mFromDeepLink;

    /**
     * Marks the intent as from_deep_link so getSupportParentActivityIntent() builds the deep-link parent. The parent comment
     * travels as a JSON string.
     */
    public static Intent getCommentIntent(Context context, CompositionModel composition, final CompositionAPI.Comment parentComment) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionCommentsActivityPortrait.class : CompositionCommentsActivity.class);
        intent.putExtra(TemplateModel.EXTRA, composition);
        intent.putExtra(EXTRA_COMMENTS_ACTIVITY_COMMENT, RestClient.getGson().toJson(parentComment));
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    /**
     * No from_deep_link extra is set, so up-navigation goes to the base parent.
     */
    public static Intent getStartIntent(Context context, CompositionModel composition) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionCommentsActivityPortrait.class : CompositionCommentsActivity.class);
        intent.putExtra(TemplateModel.EXTRA, composition);
        return intent;
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_comments;
    }

    @Override
    public void onPrepareLayout() {
        if (UtilsCommon.isUnavailable(this)) {
            return;
        }

        // Layout preparation is passed on to the comment fragment found by tag, but only if it is
        // present and of that type.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CompositionCommentFragment.TAG);
        if (fragment instanceof CompositionCommentFragment) {
            ((CompositionCommentFragment) fragment).onLayoutPrepared();
        }
    }

    @Override
    public void showInitialTitle() {
        setTitleResource(R.string.mixes_comments);
        // Only a true mFromDeepLink shows the back icon; null and false both show close. The
        // intent extra is not consulted here.
        showNavigationButton((mFromDeepLink != null && mFromDeepLink) ? R.drawable.ic_back : R.drawable.stckr_ic_close);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Either source is enough. For example, mFromDeepLink null with the intent extra true
        // counts as a deep link.
        final boolean fromDeepLink = ((mFromDeepLink != null && mFromDeepLink)
                || ((getIntent() != null) && getIntent().getBooleanExtra("from_deep_link", false)));
        Intent intent = !fromDeepLink ?
                super.getSupportParentActivityIntent() :
                NewPhotoChooserActivity.createDeepLinkIntent(this, mCompositionModel);

        if (!fromDeepLink) {
            return intent;
        }

        // setFlags replaces any flags the deep-link intent already had.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public androidx.appcompat.widget.Toolbar getCustomToolbar() {
        return customToolbar;
    }

    public Toolbar customToolbar;
}
