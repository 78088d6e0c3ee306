/*
 * Checks the friends screen against the test server. The first test signs two Facebook users in,
 * links them as friends on the server and stores the first user's token. It then expects the
 * screen to list the second user, and a tap on that row to open their profile. The second test
 * stores a token the server never issued and expects the screen to drop it and show no friends.
 */
package com.norvenia.photolab.activities;

import static com.norvenia.photolab.Start.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.models.SocialProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The signed-in user's friends, as the profile tab's Facebook login opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class FbFriendsActivityTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }


    @Test
    public void theServersFriendsAreListedAndATapOpensTheirProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // Two sign-ins with different Facebook ids give two separate server users: "me", whose
        // token the screen will use, and the friend it should list.
        CompositionAPI.AuthResult me = RestClient.getClient(context).auth("facebook", "fb-me", 0).execute().body();
        CompositionAPI.AuthResult friend = RestClient.getClient(context).auth("facebook", "fb-friend", 0).execute().body();
        Start.server.composition.addFriends(me.user.uid, friend.user.uid);
        // The token is stored before the activity is built, so the screen's first request already
        // runs as "me".
        UserToken.setToken(context, SocialProvider.Facebook, me, null);

        FbFriendsActivity activity = Start.track(Robolectric.buildActivity(FbFriendsActivity.class,
                FbFriendsActivity.createIntent(context)).setup()).get();
        // The list fills after setup returns, so the test polls until exactly one friend arrives
        // instead of asserting at once.
        waitFor("the friends", () -> activity.friends.size() == 1);
        assertEquals(friend.user.uid, activity.friends.get(0).uid);
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // A RecyclerView binds no rows until it is measured and laid out, so the list is given a
        // 1080×1920 phone size first. Without this, findViewHolderForAdapterPosition(0) would
        // return null.
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is missing, and the friend's uid is compared
        // against that value.
        assertEquals(friend.user.uid, profile.getIntExtra(Intent.EXTRA_UID, 0));
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsTheUserOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Start.pointAtServer(context);
        // A bare AuthResult carrying only a made-up token string stands for a session the server
        // does not recognise.
        CompositionAPI.AuthResult stale = new CompositionAPI.AuthResult();
        stale.token = "expired-token";
        UserToken.setToken(context, SocialProvider.Facebook, stale, null);

        FbFriendsActivity activity = Start.track(Robolectric.buildActivity(FbFriendsActivity.class,
                FbFriendsActivity.createIntent(context)).setup()).get();
        // The logout shows as the stored token disappearing, which happens after a server round
        // trip, hence the wait.
        waitFor("the logout", () -> !UserToken.hasToken(context));
        assertEquals(0, activity.friends.size());
    }
}
