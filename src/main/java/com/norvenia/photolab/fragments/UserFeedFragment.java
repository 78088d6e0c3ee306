/*
 * A user's page: the name from the arguments goes in the title view, and a child FeedFragment
 * shows that user's feed. The child is created only when the container does not already hold a
 * FeedFragment, so a restored fragment keeps its child. The static init runs apart from the page.
 * It asks the server for the signed-in user when the stored profile is stale or has no name. The
 * answer is stored only if the same user is still signed in.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A user's page: the name over the feed of the user's combos.
 */
public class UserFeedFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(UserFeedFragment.class);

    public static final String EXTRA_USER_NAME = "user_name";

    public static UserFeedFragment newInstance(int userId, String userName, FeedFragment.FeedMode feedMode) {
        UserFeedFragment fragment = new UserFeedFragment();
        Bundle args = new Bundle();
        // The user id is stored under Intent.EXTRA_UID, the key onViewCreated reads back for the
        // child feed.
        args.putInt(Intent.EXTRA_UID, userId);
        args.putString(EXTRA_USER_NAME, userName);
        args.putParcelable(FeedFragment.FeedMode.EXTRA, feedMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Brings the signed-in user's stored profile up to date with the server, when it was stored by
     * an older version or has no name, and tells the profile views.
     */
    public static void init(Context context) {
        // The application context is captured because the asynchronous callback can outlive the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        final int userId = Profile.getUserId(appContext);
        // No request without a token and a positive user id.
        if (!UserToken.hasToken(appContext) || userId <= 0) return;
        // A request is made only when the stored profile has an outdated version or an empty name.
        if (Profile.isValidVersion(appContext) && !TextUtils.isEmpty(Profile.getUserName(appContext))) return;

        // enqueue runs the request in the background; on Android, Retrofit delivers this callback
        // on the main thread.
        RestClient.getClient(appContext).user(userId).enqueue(new Callback<CompositionAPI.UserResult>() {
            @Override
            public void onResponse(Call<CompositionAPI.UserResult> call, Response<CompositionAPI.UserResult> response) {
                CompositionAPI.UserResult result = response.body();
                // the answer counts only while the same user is still signed in
                if (!response.isSuccessful() || result == null || result.user == null || !result.user.isValid()
                        || !UserToken.hasToken(appContext) || Profile.getUserId(appContext) != userId) {
                    return;
                }
                // Stores the uid and name as the server returns them.
                Profile.set(appContext, result.user.uid, result.user.name);
                Profile.notifyChanged(appContext);
            }

            // Failures are ignored. The profile stays stale, so the next init call asks again.
            @Override
            public void onFailure(Call<CompositionAPI.UserResult> call, Throwable t) {
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_feed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        TextView nameView = view.findViewById(android.R.id.title);
        nameView.setText(args.getString(EXTRA_USER_NAME));

        FragmentManager fm = getChildFragmentManager();
        // After a configuration change the restored child is kept; replacing it would reload the
        // feed from scratch.
        if (!(fm.findFragmentById(R.id.feed_container) instanceof FeedFragment)) {
            FeedFragment.FeedMode mode = args.getParcelable(FeedFragment.FeedMode.EXTRA);
            fm.beginTransaction()
                    .replace(R.id.feed_container, FeedFragment.newUserFragment(args.getInt(Intent.EXTRA_UID), mode),
                            FeedFragment.TAG)
                    .commit();
        }
    }
}
