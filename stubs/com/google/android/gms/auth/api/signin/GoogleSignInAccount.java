// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth is not served): the
// account a sign-in result carries. Only a test's own result intent makes one (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String givenName;

    GoogleSignInAccount(String idToken, String email, String displayName, String givenName) {
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }
}
