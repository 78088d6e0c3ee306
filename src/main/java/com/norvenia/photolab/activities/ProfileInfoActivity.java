/*
 * Builds the intent for a user's likes, followers or following screen and sets its toolbar title
 * from the UserInfo kind carried in the extras; onCreate finishes the activity right after the
 * base setup.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.portrait.ProfileInfoActivityPortrait;
import com.norvenia.photolab.models.UserInfo;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Screen listing likes, followers or following for a user. The intent targets the portrait
 * subclass while Utils.isPortraitOnly holds.
 */
public class ProfileInfoActivity extends ToolbarActivity {

    private static final String TAG = UtilsCommon.getTag(ProfileInfoActivity.class);

    public static Intent createIntent(Context context, String title, UserInfo user) {
        Intent intent = new Intent(context, Utils.isPortraitOnly() ? ProfileInfoActivityPortrait.class : ProfileInfoActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("user_action", user);
        // EXTRA_TITLE carries the caller's title, while showInitialTitle picks its title resource
        // from the user's kind.
        extras.putString(Intent.EXTRA_TITLE, title);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public void showInitialTitle() {
        showNavigationButton(R.drawable.ic_back);
        // The user extra must be present, since a null value would throw when kind is read on the
        // next line.
        UserInfo mUser = getIntent().getParcelableExtra("user_action");
        // ACTIVITY maps to the likes title, FOLLOWERS to the followers title, and any other kind
        // to the following title.
        setTitleResource(mUser.kind == UserInfo.Kind.ACTIVITY ? R.string.profile_likes_tab :
                mUser.kind == UserInfo.Kind.FOLLOWERS ? R.string.profile_followers_tab : R.string.profile_following_tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
