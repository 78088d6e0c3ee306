package com.norvenia.photolab.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.stickers.utils.UtilsCommon;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the server reply to Facebook auth. It keeps the token so a failed request can be retried
 * without logging in again.
 */
public class CompositionLoginFragment$4 implements Callback<CompositionAPI.AuthResult> {
    public final CompositionLoginFragment fragment;
    public final AccessToken accessToken;
    public final SocialProvider provider;

    public CompositionLoginFragment$4(CompositionLoginFragment fragment, AccessToken accessToken, SocialProvider provider) {
        this.fragment = fragment;
        this.accessToken = accessToken;
        this.provider = provider;
    }

    @Override
    public void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
        if (!UtilsCommon.isDead(this.fragment)) {
            final Context context = this.fragment.requireContext();
            // Continues only when handleResponseError returns true. Otherwise the code below hides
            // the progress and leaves the buttons for another attempt.
            if (ErrorHandler.handleResponseError(context, response)) {
                CompositionAPI.AuthResult result = response.body();
                try {
                    // Requests the user's profile fields
                    GraphRequest request = GraphRequest.newMeRequest(this.accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse graphResponse) {
                            // The login completes with or without the profile fields.
                            if (UtilsCommon.isDead(CompositionLoginFragment$4.this.fragment)) return;
                            CompositionLoginFragment$4.this.fragment.setProgressVisible(false);
                            UserToken.setToken(context, CompositionLoginFragment$4.this.provider, result, object);
                            if (CompositionLoginFragment$4.this.fragment.mIsMigrateIg) {
                                CompositionLoginFragment.showMigrateDialog(CompositionLoginFragment$4.this.fragment, CompositionLoginFragment$4.this.provider);
                            } else {
                                CompositionLoginFragment$4.this.fragment.onLoginSuccess(CompositionLoginFragment$4.this.provider);
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    // The fields requested from the Graph "me" endpoint.
                    parameters.putString("fields", "email,id,name,gender,birthday");
                    request.setParameters(parameters);
                    request.executeAsync();
                    return;
                } catch (Throwable e) {
                    this.fragment.setProgressVisible(false);
                    e.printStackTrace();
                    UserToken.setToken(context, this.provider, result, null);
                    if (this.fragment.mIsMigrateIg) {
                        CompositionLoginFragment.showMigrateDialog(this.fragment, this.provider);
                        return;
                    } else {
                        this.fragment.onLoginSuccess(this.provider);
                        return;
                    }
                }
            }
            // Reached only when the response was rejected. The success path returns before this
            // point.
            this.fragment.setProgressVisible(false);
        }
    }

    @Override
    public void onFailure(Call<CompositionAPI.AuthResult> call, final Throwable t) {
        if (!UtilsCommon.isDead(this.fragment)) {
            this.fragment.setProgressVisible(false);
            // The retry re-sends the same Facebook token to the server rather than reopening the
            // Facebook login.
            ErrorHandler.showError(this.fragment.getContext(), t, this.fragment.facebookContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UtilsCommon.isDead(CompositionLoginFragment$4.this.fragment)) {
                        CompositionLoginFragment.authWithFacebook(CompositionLoginFragment$4.this.fragment, CompositionLoginFragment$4.this.fragment.getContext(), CompositionLoginFragment$4.this.accessToken);
                    }
                }
            }, false);
        }
    }
}
