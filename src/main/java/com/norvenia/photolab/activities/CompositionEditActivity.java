/*
 * Handles a composition's description: it builds the launch intent, picks the title from the
 * description passed in, and sends an edited description to the server. onDescriptionSaved is the
 * path from the editor fragment: it logs an analytics event and posts a JSON body. On a successful
 * response it broadcasts a DescriptionChangedEvent, returns the new text as the result and
 * finishes.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.CompositionEditActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionEditActivity extends ToolbarActivity implements CompositionPostEditorFragment.DescriptionEditor {
    private static final String TAG = UtilsCommon.getTag(CompositionEditActivity.class);

    /**
     * Builds the launch intent for the portrait subclass while Utils.isPortraitOnly holds. The
     * model goes under TemplateModel.EXTRA and the existing description under EXTRA_TEXT, which
     * also decides the screen title.
     */
    public static Intent createIntent(Context context, CompositionModel model, String currentDescription) {

        Intent intent = new Intent(context, Utils.isPortraitOnly() ? CompositionEditActivityPortrait.class : CompositionEditActivity.class);

        intent.putExtra(TemplateModel.EXTRA, model);
        intent.putExtra(Intent.EXTRA_TEXT, currentDescription);

        return intent;
    }

    /**
     * CompositionEditActivity$$Icepick assigns these fields directly, so they can't be private.
     * onDescriptionSaved reads mCompositionModel without a null check, so it must be set before a
     * save.
     */
    @State
    public CompositionModel mCompositionModel;
    @State
    public String mCurrentDescription;

    @Override
    public void showInitialTitle() {
        // A null intent or an empty EXTRA_TEXT (null or "") gives the add-description title; any
        // non-empty text, such as "sunset", gives the edit title.
        setTitleResource(getIntent() != null && !UtilsCommon.isEmpty(getIntent().getStringExtra(Intent.EXTRA_TEXT)) ? R.string.mixes_comments_edit_description : R.string.mixes_comments_add_description);
        showNavigationButton(R.drawable.ic_back);
    }

    @Override
    public void finish() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CompositionPostEditorFragment.TAG);
        // instanceof also covers the case where no fragment carries the tag, since
        // findFragmentByTag then yields null.
        if (fragment instanceof CompositionPostEditorFragment) {
            CompositionPostEditorFragment editorFragment = (CompositionPostEditorFragment) fragment;
            // Hide the keyboard if the description field still has focus
            if (!UtilsCommon.isFragmentDead(editorFragment)) {
                EditText descriptionEdit = editorFragment.descriptionField;
                // The keyboard is hidden only when the description field itself holds focus; a
                // null field or focus elsewhere leaves it alone.
                if (descriptionEdit != null && descriptionEdit == editorFragment.getActivity().getCurrentFocus()) {
                    Utils.hideKeyboard(editorFragment.getActivity(), editorFragment.descriptionField);
                }
            }
        }
        super.finish();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        finish();
    }

    @Override
    public void onDescriptionSaved(final View view, final String description) {
        // The view stays disabled until one of the callbacks enables it again, so repeated taps
        // can't send the request twice.
        view.setEnabled(false);
        // An empty starting description counts as adding one and any other counts as editing; this
        // choice affects only the analytics call.
        if (TextUtils.isEmpty(mCurrentDescription)) {
            AnalyticsEvent.addDescription(this, mCompositionModel.getAnalyticId());
        } else {
            AnalyticsEvent.editDescription(this, mCompositionModel.getAnalyticId());
        }

        // The description is wrapped in DescriptionHolder and serialised with the shared Gson to a
        // JSON string, which is sent with the composition id.
        String json = RestClient.getGson().toJson(
                new CompositionAPI.DescriptionHolder(description));

        RestClient.getClient(this)
                .setDescription(mCompositionModel.id, json)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Callbacks may arrive after the activity is gone, and then nothing is
                        // touched.
                        if (UtilsCommon.isDead(CompositionEditActivity.this)) return;
                        view.setEnabled(true);
                        // The change is broadcast and returned only when handleResponseError
                        // returns true; otherwise the screen stays open with the view enabled.
                        if (ErrorHandler.handleResponseError(CompositionEditActivity.this, response)) {
                            EventBus.getDefault().post(new DescriptionChangedEvent(mCompositionModel.id, description));
                            Intent intent = new Intent();
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (UtilsCommon.isDead(CompositionEditActivity.this)) return;
                        view.setEnabled(true);
                        // On a network failure the error is shown in coordinatorLayout and the
                        // activity stays open, so the save can be tried again.
                        ErrorHandler.showError(CompositionEditActivity.this, t, coordinatorLayout);
                    }

                });
    }
}
