// Stand-in for Google sign-in's GoogleSignIn entry point (play-services-auth is not served). A
// sign-in result is read from the result intent: a test that plays the sign-in UI puts the
// EXTRA_* values in it; an intent without an id token answers with the status in
// EXTRA_STATUS_CODE, or 12501 (cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String EXTRA_ID_TOKEN = "google_sign_in_id_token";
    public static final String EXTRA_EMAIL = "google_sign_in_email";
    public static final String EXTRA_DISPLAY_NAME = "google_sign_in_display_name";
    public static final String EXTRA_GIVEN_NAME = "google_sign_in_given_name";
    public static final String EXTRA_STATUS_CODE = "google_sign_in_status_code";

    static volatile GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (idToken == null) {
            int code = data == null ? 12501 : data.getIntExtra(EXTRA_STATUS_CODE, 12501);
            return Tasks.forException(new ApiException(new Status(code)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(idToken,
                data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_GIVEN_NAME));
        signedInAccount = account;
        return Tasks.forResult(account);
    }
}
