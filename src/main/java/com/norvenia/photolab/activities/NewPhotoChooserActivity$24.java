/*
 * Handles the repost, comment and like buttons shown for a composition template in the chooser.
 * Clicks are ignored once the activity is destroyed or when mTemplate is not a CompositionModel.
 * Repost and comment open their own screens. Like either sends a user without a token to login
 * with request code 51735, or calls the like or unlike endpoint depending on meLiked and then
 * posts a MixLikeEvent through runAfterRefreshFor.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.view.View;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewPhotoChooserActivity$24 implements View.OnClickListener {
        public final NewPhotoChooserActivity outer$;

        public NewPhotoChooserActivity$24(NewPhotoChooserActivity activity) {
            outer$ = activity;
        }

        @Override
        public void onClick(final View v) {
            if (UtilsCommon.isDestroyed(outer$)) return;
            if (!(outer$.mTemplate instanceof CompositionModel)) return;

            // This test stands apart from the if/else chain below, so after a repost click the
            // comment and like ids are still compared, and neither matches.
            if (v.getId() == R.id.btn_repost) {
                Intent intent = CompositionRepostsActivity.createIntent(outer$, (CompositionModel) outer$.mTemplate);
                outer$.startActivity(intent);
            }
            if (v.getId() == R.id.btn_comment) {
                AnalyticsEvent.commentsOpened(outer$, outer$.mTemplate.getAnalyticId());
                Intent intent = CompositionCommentsActivity.getStartIntent(outer$, (CompositionModel) outer$.mTemplate);
                outer$.attachThemeExtra(intent);
                outer$.startActivity(intent);
            } else if (v.getId() == R.id.btn_like) {
                final long id = outer$.mTemplate.id;
                final CompositionModel model = (CompositionModel) outer$.mTemplate;
                // Without a user token no request is sent; the login screen is started for a
                // result instead.
                if (!UserToken.hasToken(outer$.getApplicationContext())) {
                    Intent intent = CompositionLoginActivity.createIntent(outer$, CompositionLoginActivity.From.Like, id, false);
                    outer$.attachThemeExtra(intent);
                    outer$.startActivityForResult(intent, 51735);
                    return;
                }
                // meLiked picks the direction: true sends unlike and false sends like, and the
                // analytics call matches that choice.
                boolean is_like = model.meLiked;
                if (is_like) {
                    AnalyticsEvent.unlikeTapped(outer$, outer$.mTemplate.getAnalyticId());
                } else {
                    AnalyticsEvent.likeTapped(outer$, outer$.mTemplate.getAnalyticId(), model.source, model.tag, model.noAdPosition);
                }
                Call<Void> call = is_like ? RestClient.getClient(outer$).unlike(id) :
                        RestClient.getClient(outer$).like(id);
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (UtilsCommon.isDestroyed(outer$)) return;
                        // When handleResponseError returns false, the method stops and no like
                        // event is posted.
                        if (!ErrorHandler.handleResponseError(outer$, response)) return;
                        NewPhotoChooserActivity.runAfterRefreshFor(outer$, new Runnable() {
                            @Override
                            public void run() {
                                // likes and meLiked are read from the captured model when this
                                // runnable runs, not at click time.
                                EventBus.getDefault().post(new MixLikeEvent(id, model.likes, model.meLiked));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if (UtilsCommon.isDestroyed(outer$)) return;
                        // On a network failure the throwable is passed to showError along with
                        // mCollapsingToolbar, unless the activity is already destroyed.
                        ErrorHandler.showError(outer$, t, outer$.mCollapsingToolbar);
                    }
                });
            }
        }
    }
