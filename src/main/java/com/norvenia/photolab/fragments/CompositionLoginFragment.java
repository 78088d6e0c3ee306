/*
 * Runs the login screen for Facebook and Google, sends the provider token to the app server
 * through ApiHelper.auth, and finishes the login. A button click calls signInWithFacebook or
 * signInWithGoogle. The SDK result arrives in FacebookLoginCallback, or in onActivityResult and
 * then handleSignInResult. The server call is answered in FacebookAuthCallback or
 * GoogleAuthCallback, which store the token and either call onLoginSuccess or show the merge
 * dialog. The answer to that dialog reaches migrateCallback. mFrom selects the texts and the
 * screen opened after success, mIsMigrateIg is sent with every auth call, and
 * mPendingNotifySuccess carries a provider whose profile-change notice has not been sent yet.
 * Every asynchronous callback checks UtilsCommon.isDead before touching the fragment.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.activities.FbFriendsActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.ApiHelper;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.SocialProvider;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionLoginFragment extends ToolbarFragment implements View.OnClickListener {

    public static final String TAG = UtilsCommon.getTag(CompositionLoginFragment.class);
    /**
     * Facebook permissions requested on every full login, both from the button and after a failed
     * token refresh.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday", "user_friends", "user_gender");

    /**
     * Created once per fragment instance in onViewCreated. onActivityResult passes every result to
     * it, so the Facebook SDK can deliver login results to FacebookLoginCallback.
     */
    public CallbackManager callbackManager;
    /**
     * Hidden while progress is shown. The error snackbars of all three callbacks are also anchored
     * to this view.
     */
    public View facebookContainer;
    public View googleContainer;
    @State
    public CompositionLoginActivity.From mFrom;
    @State
    public boolean mIsMigrateIg;

    /**
     * Provider whose login succeeded but whose Profile.notifyChanged has not been sent. It is set
     * by showMigrateDialog or onLoginSuccess and cleared by notifyPendingProfileChange.
     */
    @State
    public SocialProvider mPendingNotifySuccess;

    /**
     * Handles a button press in the migrate dialog. For a type with ordinal 0, positive switches
     * this screen into Migrate mode, so the next login is sent with mIsMigrateIg true, and shows
     * the buttons again. Negative completes the login as Instagram. For ordinals 1 and 2, only
     * positive completes the login with the pending provider. Every other button and type does
     * nothing.
     */
    public InstagramMigrateDialogFragment.Callback migrateCallback = (dialog, which, type) -> {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        int ordinal = type.ordinal();
        if (ordinal != 0) {
            if ((ordinal == 1 || ordinal == 2) && which == DialogInterface.BUTTON_POSITIVE) {
                onLoginSuccess(mPendingNotifySuccess);
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            mFrom = CompositionLoginActivity.From.Migrate;
            mIsMigrateIg = true;
            updateHeaderTexts(getView());
            setProgressVisible(false);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            onLoginSuccess(SocialProvider.Instagram);
        }
    };

    /**
     * The whole argument bundle is later copied into the RESULT_OK intent by onLoginSuccess, so
     * the user id and from_menu values go back to the caller unchanged.
     */
    public static CompositionLoginFragment newInstance(CompositionLoginActivity.From from, long userId, boolean isFromMenu, boolean migrateIg) {
        CompositionLoginFragment fragment = new CompositionLoginFragment();
        Bundle args = new Bundle();
        args.putParcelable(CompositionLoginActivity.From.EXTRA, from);
        args.putLong("android.intent.extra.UID", userId);
        args.putBoolean("from_menu", isFromMenu);
        args.putBoolean("migrate_ig", migrateIg);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static entry points let the nested static callbacks, which hold only a fragment reference,
     * restart a login or finish it.
     */
    public static void startFacebookLogin(CompositionLoginFragment fragment, Context context) {
        fragment.signInWithFacebook(context);
    }

    public static void startGoogleLogin(CompositionLoginFragment fragment, Context context) {
        fragment.signInWithGoogle(context);
    }

    public static void deliverLoginSuccess(CompositionLoginFragment fragment, SocialProvider provider) {
        fragment.onLoginSuccess(provider);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onDestroyView() {
        // Flushes a provider still pending, for example from an unanswered merge dialog, so
        // Profile.notifyChanged is still sent before the view goes away.
        notifyPendingProfileChange();
        super.onDestroyView();
    }

    /**
     * Sends the notice at most once per pending provider. The field is cleared after the call, so
     * a second call does nothing until a provider is stored again.
     */
    public final void notifyPendingProfileChange() {
        if (!UtilsCommon.isDead(this) && mPendingNotifySuccess != null) {
            Profile.notifyChanged(requireContext());
            mPendingNotifySuccess = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // With saved state, the current field values are kept, so a switch to Migrate is not
        // overwritten by the original arguments.
        if (savedInstanceState == null && arguments != null) {
            mFrom = arguments.getParcelable(CompositionLoginActivity.From.EXTRA);
            mIsMigrateIg = arguments.getBoolean("migrate_ig");
        }
        facebookContainer = view.findViewById(R.id.containerFbLogin);
        googleContainer = view.findViewById(R.id.containerGoogleLogin);
        view.findViewById(R.id.btnLoginWithFb).setOnClickListener(this);
        view.findViewById(R.id.btnLoginWithGoogle).setOnClickListener(this);
        updateHeaderTexts(view);
        setProgressVisible(false);
        // Registers the Facebook callback only when none is registered yet, so the callback is
        // not registered twice for this fragment.
        if (callbackManager == null) {
            callbackManager = new CallbackManagerImpl();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
        }
        // Re-attaches a migrate dialog that is already showing after recreation, so its button
        // presses reach this fragment instance.
        InstagramMigrateDialogFragment fragment = InstagramMigrateDialogFragment.findDialog(getActivity());
        if (fragment != null) {
            fragment.callback = migrateCallback;
        }
    }

    /**
     * Like and Create set all three texts. Migrate and every other source, including a null mFrom,
     * hide the footer. This method never makes the footer visible again.
     */
    public void updateHeaderTexts(View root) {
        TextView header = root.findViewById(R.id.login_text_header);
        TextView body = root.findViewById(R.id.login_text_body);
        TextView footer = root.findViewById(R.id.login_text_footer);
        if (mFrom == CompositionLoginActivity.From.Like) {
            header.setText(R.string.mixes_login_text_header);
            body.setText(R.string.mixes_login_text_body);
            footer.setText(R.string.mixes_login_text_footer_like);
        } else if (mFrom == CompositionLoginActivity.From.Create) {
            header.setText(R.string.mixes_login_text_header_share);
            body.setText(R.string.mixes_login_text_body_share);
            footer.setText(R.string.mixes_login_text_footer_share);
        } else if (mFrom == CompositionLoginActivity.From.Migrate) {
            header.setText(R.string.migrate_ig_to_fb_dialog1_title);
            body.setText(R.string.migrate_ig_to_fb_dialog4_account_found);
            footer.setVisibility(View.GONE);
        } else {
            header.setText(R.string.mixes_login_profile_header);
            body.setText(R.string.mixes_login_text_body_share);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the host is a ToolbarActivity. Otherwise the progress bar and the two
     * login containers are shown exclusively: true shows the bar and hides both containers. It
     * needs onViewCreated to have found the containers first.
     */
    public void setProgressVisible(boolean visible) {
        Activity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            ((ToolbarActivity) activity).progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            facebookContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
            googleContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook SDK first. The Google result is then picked out by
        // request code 9022, the code used by signInWithGoogle.
        if (callbackManager != null) {
            ((CallbackManagerImpl) callbackManager).onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 9022) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    /**
     * getResult throws ApiException for a failed sign-in. On success, the account's ID token is
     * sent to the server with the current mIsMigrateIg.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            // The server auth starts only while the fragment is alive. Progress stays visible
            // until GoogleAuthCallback hides it.
            if (!UtilsCommon.isDead(this)) {
                setProgressVisible(true);
                Context context = requireContext();
                SocialProvider social = SocialProvider.Google;
                Call<CompositionAPI.AuthResult> call = ApiHelper.auth(context, social, account.getIdToken(), mIsMigrateIg);
                call.enqueue(new GoogleAuthCallback(this, account, social, context));
            }
        } catch (ApiException e) {
            int statusCode = e.getStatusCode();
            Log.w(TAG, "signInResult:failed code=" + statusCode);
            // By the switch text below, 12501 is the cancel code, so a cancelled sign-in only logs
            // a warning. Any other code shows an error toast such as "12500: A non-recoverable
            // sign in failure occurred", or the library's status string for codes that are not
            // listed.
            if (statusCode != 12501) {
                Context context = requireContext();
                StringBuilder builder = new StringBuilder().append(statusCode).append(": ");
                String statusText;
                switch (statusCode) {
                    case 12500:
                        statusText = "A non-recoverable sign in failure occurred";
                        break;
                    case 12501:
                        statusText = "Sign in action cancelled";
                        break;
                    case 12502:
                        statusText = "Sign-in in progress";
                        break;
                    default:
                        statusText = CommonStatusCodes.getStatusCodeString(statusCode);
                        break;
                }
                Utils.showToast(context, builder.append(statusText).toString(), ToastType.ERROR);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks arriving after the fragment is dead are ignored.
        if (!UtilsCommon.isDead(this)) {
            Context context = requireContext();
            if (view.getId() == R.id.btnLoginWithFb) {
                signInWithFacebook(context);
            } else if (view.getId() == R.id.btnLoginWithGoogle) {
                signInWithGoogle(context);
            }
        }
    }

    public final void signInWithFacebook(Context context) {
        // When offline, only a message toast is shown and no login-start analytics event is
        // logged.
        if (!UtilsCommon.isOnline(context)) {
            Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE);
        } else {
            AnalyticsEvent.logLoginStart(context, mFrom, AnalyticsEvent.LoginScreenOwner.Facebook);
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            // A missing or expired token, or one without a token string, needs a full login
            // dialog. Otherwise the current token is refreshed and sent straight to the server,
            // with no dialog.
            if (currentAccessToken == null || currentAccessToken.isExpired() || currentAccessToken.getToken() == null) {
                LoginManager.getInstance().logInWithReadPermissions(this, READ_PERMISSIONS);
            } else {
                AccessToken.AccessTokenRefreshCallback onTokenRefreshListener = new AccessToken.AccessTokenRefreshCallback() {
                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        if (!UtilsCommon.isDead(CompositionLoginFragment.this)) {
                            CompositionLoginFragment.authWithFacebook(CompositionLoginFragment.this, CompositionLoginFragment.this.getContext(), accessToken);
                        }
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception) {
                        // If the refresh fails, it falls back to the full login with the same
                        // permissions.
                        if (!UtilsCommon.isDead(CompositionLoginFragment.this)) {
                            LoginManager.getInstance().logInWithReadPermissions(CompositionLoginFragment.this, READ_PERMISSIONS);
                        }
                    }
                };
                AccessToken.refreshCurrentAccessTokenAsync(onTokenRefreshListener);
            }
        }
    }

    /**
     * Static so callbacks holding only a fragment reference can retry with the same token. It
     * shows progress, and FacebookAuthCallback is responsible for hiding it.
     */
    public static void authWithFacebook(CompositionLoginFragment fragment, Context context, AccessToken accessToken) {
        if (!UtilsCommon.isDead(fragment)) {
            fragment.setProgressVisible(true);
            SocialProvider facebook = SocialProvider.Facebook;
            // mIsMigrateIg is read from the fragment at call time, so a retry after the user
            // accepts migration sends true.
            Call<CompositionAPI.AuthResult> call = ApiHelper.auth(context, facebook, accessToken.getToken(), fragment.mIsMigrateIg);
            call.enqueue(new FacebookAuthCallback(fragment, accessToken, facebook));
        }
    }

    /**
     * The provider is stored as pending before the dialog opens. migrateCallback can then complete
     * the login with it, and onDestroyView still sends the profile notice if the dialog is never
     * answered. Google selects the Google merge type, and every other provider selects the
     * Facebook one.
     */
    public static void showMigrateDialog(CompositionLoginFragment fragment, SocialProvider provider) {
        if (!UtilsCommon.isDead(fragment)) {
            fragment.mPendingNotifySuccess = provider;
            InstagramMigrateDialogFragment.show(fragment.getActivity(),
                    provider == SocialProvider.Google ? InstagramMigrateDialogFragment.Type.MERGE_GOOGLE
                    : InstagramMigrateDialogFragment.Type.MERGE_FB, fragment.migrateCallback);
        }
    }

    public final void signInWithGoogle(Context context) {
        // Logs the start without an online check; the sign-in intent runs either way.
        AnalyticsEvent.logLoginStart(context, mFrom, AnalyticsEvent.LoginScreenOwner.Google);
        // Default sign-in options extended with an ID token request for the web client id
        String webClientId = getString(R.string.default_web_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, options);
        if (GoogleSignIn.getLastSignedInAccount(context) != null) {
            // An account is already signed in: sign out first, then start the sign-in flow
            Task<Void> signOutTask = mGoogleSignInClient.signOut();
            FragmentActivity activity = requireActivity();
            OnCompleteListener listener = new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // The dead check keeps a fragment destroyed during sign-out from starting the
                    // sign-in intent.
                    if (!UtilsCommon.isDead(CompositionLoginFragment.this)) {
                        Intent intent = mGoogleSignInClient.getSignInIntent();
                        CompositionLoginFragment.this.startActivityForResult(intent, 9022);
                    }
                }
            };
            // The listener is registered with the activity as its scope rather than globally.
            signOutTask.addOnCompleteListener(activity, listener);
        } else {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), 9022);
        }
    }

    /**
     * Invalidates the feed and sends the profile-change notice at once. Inside a
     * CompositionLoginActivity, it returns RESULT_OK with the original arguments and finishes; in
     * any other host it only hides progress. It then opens a next screen based on the provider and
     * mFrom. For example, Facebook from ProfileTab opens the friends screen, any provider from
     * Default opens the user profile, and Google from ProfileTab opens nothing.
     */
    public final void onLoginSuccess(SocialProvider provider) {
        if (!UtilsCommon.isDead(this)) {
            Activity activity = requireActivity();
            FeedLoader.invalidate(activity);
            // An earlier pending provider is kept, so after the merge dialog the notice uses the
            // provider stored by showMigrateDialog. It is cleared on the next line either way.
            if (mPendingNotifySuccess == null) mPendingNotifySuccess = provider;
            notifyPendingProfileChange();
            if (activity instanceof CompositionLoginActivity) {
                Intent intent = new Intent();
                intent.putExtras(getArguments());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                setProgressVisible(false);
            }
            // This runs after finish(), so the next screen starts from the finishing activity.
            if (SocialProvider.Facebook.equals(provider) && mFrom == CompositionLoginActivity.From.ProfileTab) {
                Intent friendsIntent = FbFriendsActivity.createIntent(activity);
                prepareIntent(friendsIntent);
                activity.startActivity(friendsIntent);
            } else if (mFrom == CompositionLoginActivity.From.Default) {
                Intent profileIntent = UserProfileActivity.createIntent(activity);
                prepareIntent(profileIntent);
                activity.startActivity(profileIntent);
            }
        }
    }

    /**
     * Receives the LoginManager results registered in onViewCreated. Success hands the new token
     * to authWithFacebook, cancel only logs analytics, and error shows a message whose retry
     * starts the whole Facebook login again.
     */
    public static class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        public final CompositionLoginFragment fragment;

        public FacebookLoginCallback(CompositionLoginFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onSuccess(LoginResult result) {
            if (!UtilsCommon.isDead(this.fragment)) {
                CompositionLoginFragment.authWithFacebook(this.fragment, this.fragment.getContext(), result.getAccessToken());
            }
        }

        @Override
        public void onCancel() {
            if (!UtilsCommon.isDead(this.fragment)) {
                AnalyticsEvent.logLoginCancelled(this.fragment.getContext(), this.fragment.mFrom, null, AnalyticsEvent.LoginScreenOwner.Facebook);
            }
        }

        @Override
        public void onError(FacebookException e) {
            if (!UtilsCommon.isDead(this.fragment)) {
                final Context context = this.fragment.requireContext();
                ErrorHandler.showError(context, e, this.fragment.facebookContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompositionLoginFragment.startFacebookLogin(FacebookLoginCallback.this.fragment, context);
                    }
                }, false);
            }
        }
    }

    /**
     * Handles the server auth response for a Facebook token. On a usable response it fetches the
     * profile fields with a Graph me request and stores the token with them. If building or
     * starting that request throws, the token is stored without fields. Both paths then show the
     * merge dialog when migrating, or complete the login. A network failure offers a retry that
     * resends the same token.
     */
    public static class FacebookAuthCallback implements Callback<CompositionAPI.AuthResult> {
        public final CompositionLoginFragment fragment;
        public final AccessToken accessToken;
        public final SocialProvider provider;

        public FacebookAuthCallback(CompositionLoginFragment fragment, AccessToken accessToken, SocialProvider provider) {
            this.fragment = fragment;
            this.accessToken = accessToken;
            this.provider = provider;
        }

        @Override
        public void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
            if (!UtilsCommon.isDead(this.fragment)) {
                final Context context = this.fragment.requireContext();
                // The code treats true as a usable response. On false it skips to hiding progress
                // below and stores nothing.
                if (ErrorHandler.handleResponseError(context, response)) {
                    CompositionAPI.AuthResult result = response.body();
                    try {
                        // Requests the user's profile fields
                        GraphRequest request = GraphRequest.newMeRequest(this.accessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse graphResponse) {
                                // The login completes with or without the profile fields.
                                if (UtilsCommon.isDead(FacebookAuthCallback.this.fragment)) return;
                                FacebookAuthCallback.this.fragment.setProgressVisible(false);
                                UserToken.setToken(context, FacebookAuthCallback.this.provider, result, object);
                                if (FacebookAuthCallback.this.fragment.mIsMigrateIg) {
                                    CompositionLoginFragment.showMigrateDialog(FacebookAuthCallback.this.fragment, FacebookAuthCallback.this.provider);
                                } else {
                                    FacebookAuthCallback.this.fragment.onLoginSuccess(FacebookAuthCallback.this.provider);
                                }
                            }
                        });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email,id,name,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                        // Returns so the progress-hiding line below runs only for responses the
                        // code treats as unusable. On this path the Graph callback hides progress
                        // instead.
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
                // Reached only when handleResponseError returned false.
                this.fragment.setProgressVisible(false);
            }
        }

        @Override
        public void onFailure(Call<CompositionAPI.AuthResult> call, final Throwable t) {
            if (!UtilsCommon.isDead(this.fragment)) {
                this.fragment.setProgressVisible(false);
                ErrorHandler.showError(this.fragment.getContext(), t, this.fragment.facebookContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!UtilsCommon.isDead(FacebookAuthCallback.this.fragment)) {
                            CompositionLoginFragment.authWithFacebook(FacebookAuthCallback.this.fragment, FacebookAuthCallback.this.fragment.getContext(), FacebookAuthCallback.this.accessToken);
                        }
                    }
                }, false);
            }
        }
    }

    /**
     * Handles the server auth response for a Google ID token. Progress is hidden as soon as a live
     * fragment gets any response. Account details are read only for the success analytics event,
     * and a failure reading them is logged. The finally block stores the token and continues as
     * the Facebook path does: the merge dialog when migrating, otherwise onLoginSuccess.
     */
    public static class GoogleAuthCallback implements Callback<CompositionAPI.AuthResult> {
        public final CompositionLoginFragment fragment;
        public final GoogleSignInAccount account;
        public final SocialProvider provider;
        /**
         * Context captured when the auth started. It is used only to restart the Google sign-in
         * from the retry action.
         */
        public final Context context;

        public GoogleAuthCallback(CompositionLoginFragment fragment, GoogleSignInAccount googleSignInAccount, SocialProvider socialProvider, Context context) {
            this.fragment = fragment;
            this.account = googleSignInAccount;
            this.provider = socialProvider;
            this.context = context;
        }

        @Override
        public void onResponse(Call<CompositionAPI.AuthResult> call, Response<CompositionAPI.AuthResult> response) {
            if (!UtilsCommon.isDead(this.fragment)) {
                this.fragment.setProgressVisible(false);
                final Context context = this.fragment.requireContext();
                if (ErrorHandler.handleResponseError(context, response)) {
                    CompositionAPI.AuthResult result = response.body();
                    // fullName and email start as null, so they are still defined for the
                    // analytics call if reading the account throws partway through. givenName is
                    // assigned on both branches.
                    String fullName = null;
                    String email = null;
                    String givenName;
                    try {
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
                        // Any throwable from logging still lets the finally block below finish the
                        // login before it propagates.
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
                // The retry restarts the whole Google sign-in rather than resending the old ID
                // token.
                ErrorHandler.showError(this.fragment.getContext(), t, this.fragment.facebookContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!UtilsCommon.isDead(GoogleAuthCallback.this.fragment)) {
                            CompositionLoginFragment.startGoogleLogin(GoogleAuthCallback.this.fragment, GoogleAuthCallback.this.context);
                        }
                    }
                }, false);
            }
        }
    }
}
