package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the server reply to Google auth. It keeps the sign-in context so a retry can restart
 * Google sign-in.
 */
public class CompositionLoginFragment$5 implements Callback<CompositionAPI.AuthResult> {
    public final CompositionLoginFragment fragment;
    public final GoogleSignInAccount account;
    public final SocialProvider provider;
    public final Context context;

    public CompositionLoginFragment$5(CompositionLoginFragment fragment, GoogleSignInAccount googleSignInAccount, SocialProvider socialProvider, Context context) {
        this.fragment = fragment;
        this.account = googleSignInAccount;
        this.provider = socialProvider;
        this.context = context;
    }

    @Override
    public void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
        if (!UtilsCommon.isDead(this.fragment)) {
            // Progress is hidden before the response is inspected, so every outcome restores the
            // buttons.
            this.fragment.setProgressVisible(false);
            final Context context = this.fragment.requireContext();
            if (ErrorHandler.handleResponseError(context, response)) {
                CompositionAPI.AuthResult result = response.body();
                String fullName = null;
                String email = null;
                String givenName;
                try {
                    // A failure while reading account fields is only logged. fullName and email
                    // keep any value already read, and givenName becomes null.
                    try {
                        fullName = this.account.getDisplayName();
                        email = this.account.getEmail();
                        givenName = this.account.getGivenName();
                    } catch (Throwable th) {
                        th.printStackTrace();
                        AnalyticsUtils.log("Google login call = " + call);
                        AnalyticsUtils.log("Google login response = " + response);
                        AnalyticsUtils.logException(th, context);
                        givenName = null;
                    }
                    AnalyticsEvent.logLoginSuccess(context, this.fragment.mFrom, this.provider, givenName, fullName, email, null, null);
                } finally {
                    // The login is completed even if the analytics part fails
                    UserToken.setToken(context, this.provider, result, null);
                    if (this.fragment.mIsMigrateIg) {
                        CompositionLoginFragment.showMigrateDialog(this.fragment, this.provider);
                    } else {
                        this.fragment.onLoginSuccess(this.provider);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Call<CompositionAPI.AuthResult> call, Throwable t) {
        if (!UtilsCommon.isDead(this.fragment)) {
            this.fragment.setProgressVisible(false);
            // The error is anchored to the Facebook container as in the Facebook flow. The retry
            // restarts Google sign-in from the beginning rather than re-sending the account.
            ErrorHandler.showError(this.fragment.getContext(), t, this.fragment.facebookContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!UtilsCommon.isDead(CompositionLoginFragment$5.this.fragment)) {
                        CompositionLoginFragment.startGoogleLogin(CompositionLoginFragment$5.this.fragment, CompositionLoginFragment$5.this.context);
                    }
                }
            }, false);
        }
    }
}
