package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Facebook LoginManager callback registered in onViewCreated. It reaches the fragment only while
 * it is alive.
 */
public class CompositionLoginFragment$2 implements FacebookCallback<LoginResult> {
    public final CompositionLoginFragment fragment;

    public CompositionLoginFragment$2(CompositionLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(LoginResult result) {
        if (!UtilsCommon.isDead(this.fragment)) {
            // The token from the login result goes straight to the server auth. No separate
            // refresh is done here.
            CompositionLoginFragment.authWithFacebook(this.fragment, this.fragment.getContext(), result.getAccessToken());
        }
    }

    @Override
    public void onCancel() {
        if (!UtilsCommon.isDead(this.fragment)) {
            // A cancel is only logged. Progress is never shown before the Facebook UI, so nothing
            // needs resetting.
            AnalyticsEvent.logLoginCancelled(this.fragment.getContext(), this.fragment.mFrom, null, AnalyticsEvent.LoginScreenOwner.Facebook);
        }
    }

    @Override
    public void onError(FacebookException e) {
        if (!UtilsCommon.isDead(this.fragment)) {
            final Context context = this.fragment.requireContext();
            // The retry restarts the whole Facebook login, including the connectivity check and
            // the token refresh.
            ErrorHandler.showError(context, e, this.fragment.facebookContainer, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CompositionLoginFragment.startFacebookLogin(CompositionLoginFragment$2.this.fragment, context);
                }
            }, false);
        }
    }
}
