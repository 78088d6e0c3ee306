/*
 * Builds each screen's intent with that screen's own factory method, opens it, and checks that
 * create alone leaves the activity finishing while its base_content_parent view exists. All of
 * these intents share one minimal CompositionModel, whose doc has only an id and a hashtag
 * description, and simple literals fill in where a factory takes other arguments.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens whose onCreate finishes right after the base setup: from the intents their callers
 * build, each opens, lays out its base content and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionShellActivitiesTest {
    // screens a test opens leave the bus and the looper when it ends
    @org.junit.After
    public void closeScreens() {
        Start.closeScreens();
    }


    @SuppressWarnings("unchecked")
    private static void opensAndCloses(Intent intent) throws Exception {
        // The class comes from the intent's component, so a factory that targets a subclass is
        // launched as that subclass.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Only create() runs. Later lifecycle steps are not driven for a screen that is expected
        // to finish there.
        Activity activity = Start.track(Robolectric.buildActivity(cls, intent).create()).get();
        // The class name is used as the failure message, so a failure identifies which screen did
        // not close or lacks its layout.
        assertTrue(cls.getName(), activity.isFinishing());
        assertNotNull(cls.getName(), activity.findViewById(R.id.base_content_parent));
    }

    @Test
    public void eachOpensItsLayoutAndFinishes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CompositionAPI.Doc doc = new CompositionAPI.Doc();
        doc.id = 5;
        doc.description = "#shell";
        CompositionModel model = new CompositionModel(context, doc, "best");

        // Each call below stands alone, so the first screen that fails stops the test and the
        // screens after it go unchecked.
        opensAndCloses(CompositionCommentsActivity.getStartIntent(context, model));
        opensAndCloses(CompositionEditActivity.createIntent(context, model, "#shell"));
        opensAndCloses(CompositionInfoActivity.createIntent(context, model));
        opensAndCloses(CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Like, 5, false));
        opensAndCloses(CompositionMultiphotoSetupActivity.createIntent(context, new ProcessingResultEvent(1.0,
                ProcessingResultEvent.Kind.IMAGE, Uri.parse("file:///result.jpg"), null, "r1", null, 0)));
        opensAndCloses(CompositionPostActivity.createIntent(context, 2.0, null, null, null, "share"));
        opensAndCloses(CompositionRepostsActivity.createIntent(context, model));
        opensAndCloses(ProfileInfoActivity.createIntent(context, "Followers", new UserInfo(3, UserInfo.Kind.FOLLOWERS)));
    }
}
