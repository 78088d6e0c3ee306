/*
 * Opens a profile screen. The launch extras decide between the own profile and another user's
 * feed, and that choice sets both the title and the fragment added to content_frame. The fragment
 * is added only on the first creation.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ProfileFragment;
import com.norvenia.photolab.fragments.UserFeedFragment;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * A user's profile. Without a user, or for the signed-in user, it is the own profile (or the login
 * when nobody is signed in); otherwise the user's feed.
 */
public class UserProfileActivity extends ToolbarActivity {
    public static final String TAG = UtilsCommon.getTag(UserProfileActivity.class);

    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_EXCLUSIVE = "exclusive";

    /**
     * Same intent as createIntent(context): no uid extra, so it opens the own profile.
     */
    public static Intent getStartIntent(Context context) {
        return createIntent(context);
    }

    /**
     * The signed-in user's own profile.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, UserProfileActivity.class);
    }

    /**
     * exclusive shows only the user's exclusive combos.
     */
    public static Intent createIntent(Context context, CompositionAPI.User user, boolean exclusive) {
        // user must be non-null. Its uid and name become extras, which isOwnProfile and the feed
        // fragment read back.
        return createIntent(context)
                .putExtra(Intent.EXTRA_UID, user.uid)
                .putExtra(EXTRA_USER_NAME, user.name)
                .putExtra(EXTRA_EXCLUSIVE, exclusive);
    }

    public boolean isOwnProfile() {
        // A missing uid reads as 0, and any uid of 0 or below counts as the own profile. So does
        // the signed-in user's own uid, for example 42 when Profile.getUserId returns 42.
        int uid = getIntent().getIntExtra(Intent.EXTRA_UID, 0);
        return uid <= 0 || uid == Profile.getUserId(this);
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.ic_back);
        if (isOwnProfile()) {
            setTitleResource(R.string.profile_title);
        } else {
            setToolbarTitle(getIntent().getStringExtra(EXTRA_USER_NAME), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the fragment manager has already restored the content fragment, so
        // nothing is added again.
        if (fm.findFragmentById(R.id.content_frame) != null) return;

        Fragment fragment;
        String tag;
        if (isOwnProfile()) {
            fragment = new ProfileFragment();
            fragment.setArguments(ProfileFragment.createArguments(MainTabsFragment.TAB_PROFILE));
            tag = ProfileFragment.class.getName();
        } else {
            Intent intent = getIntent();
            fragment = UserFeedFragment.newInstance(intent.getIntExtra(Intent.EXTRA_UID, 0),
                    intent.getStringExtra(EXTRA_USER_NAME),
                    intent.getBooleanExtra(EXTRA_EXCLUSIVE, false) ? FeedFragment.FeedMode.EXCLUSIVE : FeedFragment.FeedMode.ALL);
            tag = UserFeedFragment.TAG;
        }
        fm.beginTransaction().add(R.id.content_frame, fragment, tag).commit();
    }
}
