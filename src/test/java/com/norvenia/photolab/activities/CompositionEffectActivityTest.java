/*
 * Checks that a photo chooser opened on an effect template shows the "combos with effect" menu
 * item, and that choosing it starts the portrait effect screen with the same template. That screen
 * builds its layout and title and is already finishing once setup returns. A chooser opened on a
 * composition post hides the item. Both tests point the app at the test server through
 * Start.pointAtServer before building anything, and tearDown destroys whichever screens a test
 * created.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The "combos with effect" screen, opened from the photo chooser's menu for an effect: as written
 * it sets up its layout and closes at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionEffectActivityTest {
    /**
     * These are fields so that tearDown can reach whatever a test managed to build, even when an
     * assertion failed partway through. Either one may still be null.
     */
    private ActivityController<?> chooser, effect;

    @After
    public void tearDown() {
        // The effect screen is torn down before the chooser that started it, which is the reverse
        // of the order they were opened in.
        for (ActivityController<?> controller : new ActivityController<?>[]{effect, chooser}) {
            // A screen that finished during onCreate may already be destroyed, and those are
            // passed over instead of being driven through pause, stop and destroy again.
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Sticky events posted during one test would otherwise be delivered to subscribers that
        // register in a later test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void theChoosersMenuItemOpensTheScreenWhichClosesInOnCreate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // The legacy id "invert" is the value read back later from the started intent's "template"
        // extra. The preview url points at a file on the test server.
        TemplateModel template = new TemplateModel(51, "Inverted", false, 1, null, false, false,
                Start.server.url("/files/preview.jpg"), "invert", 0, TemplateModel.RESULT_TYPE_IMAGE, false, null, 1,
                null, null, 1f, null, 1f, null, null, 1f, null);
        chooser = Robolectric.buildActivity(NewPhotoChooserActivity.class,
                NewPhotoChooserActivity.createIntent(app, template)).setup();
        NewPhotoChooserActivity activity = (NewPhotoChooserActivity) chooser.get();
        // Runs the chooser's posted and delayed main-thread work up to six seconds ahead before
        // its menu is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue("the effect's chooser offers the item", activity.getMenu().findItem(R.id.combos_with_effect).isVisible());
        // This goes through the same item handler a tap would use. Robolectric records the
        // resulting startActivity instead of launching it, so getNextStartedActivity returns that
        // intent.
        activity.getMenu().performIdentifierAction(R.id.combos_with_effect, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompositionEffectActivityPortrait.class.getName(), intent.getComponent().getClassName());
        assertEquals("invert", ((TemplateModel) intent.getParcelableExtra("template")).legacyId);

        // The recorded intent is launched by hand. setup() runs create through resume, and the
        // screen still has content_frame and its title set even though it finished in onCreate.
        effect = Robolectric.buildActivity(CompositionEffectActivityPortrait.class, intent).setup();
        CompositionEffectActivity screen = (CompositionEffectActivity) effect.get();
        assertNotNull("its layout is set up", screen.findViewById(R.id.content_frame));
        assertEquals(app.getString(R.string.mixes_combos_with_effect), String.valueOf(screen.titleView.getText()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCombosChooserDoesNotOfferTheItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // A bare Doc holding only an id and a result url is enough for a CompositionModel to back
        // the chooser.
        CompositionAPI.Doc doc = new CompositionAPI.Doc();
        doc.id = 52;
        doc.resultUrl = Start.server.url("/files/preview.jpg");
        chooser = Robolectric.buildActivity(NewPhotoChooserActivity.class,
                NewPhotoChooserActivity.createIntent(app, new CompositionModel(app, doc, "best"))).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertFalse(((NewPhotoChooserActivity) chooser.get()).getMenu().findItem(R.id.combos_with_effect).isVisible());
    }
}
