/*
 * Runs the constructor screen end to end with native graphics, launching every screen by hand.
 * start() builds the activity an intent names, pausing its caller before setup and stopping it
 * after. returnResult later restarts the caller and hands it the finished screen's result code and
 * data. Photos are two-colour bitmaps and effects are templates applied on PostprocessingActivity.
 * An effect's step only gets a result once runProcessor starts, as a service, the OpeProcessor
 * intent the app asked for. Results are checked by decoding their files and sampling pixels near
 * opposite corners, or by drawing a view into a bitmap.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.activities.ResultActivityTest.assertColor;
import static com.norvenia.photolab.activities.ResultActivityTest.invert;
import static com.norvenia.photolab.activities.ResultActivityTest.photo;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.controls.tutorial.ConstructorStartTutorialLayout;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.fragments.ConstructorVariantsFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.services.WebComboBuilderShareService;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.photolab.fragments.LeaveDialogFragment;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stubserver.ComboBuilderBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor, from the main screen's create button: photos are picked and cropped, effects
 * are chosen on the postprocessing screen and become steps, each step is processed on the
 * replacement server, and the combo reaches the share screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConstructorActivityTest {
    /**
     * The three colours and their inverses differ from each other, so swapped halves or a missing
     * effect change the sampled pixels.
     */
    static final int ORANGE = Color.rgb(230, 150, 120);
    static final int BLUE = Color.rgb(20, 40, 200);
    static final int GREEN = Color.rgb(30, 200, 60);

    private Application app;
    /**
     * Every service controller a test starts, closed together in tearDown. setUp adds the uploader
     * first, and runProcessor and the share step add to the list.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // Granted up front, so choosing a photo never stops to ask for permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        services.add(OpeProcessorTest.bindableUploader(app));
    }

    @After
    public void tearDown() {
        OpeProcessorTest.closeAll(services);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Past the screens' double-tap guard, as a user's pause between taps. */
    static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    static TemplateModel effect(long id, String legacyId) {
        return ResultActivityTest.template(id, legacyId, 0);
    }

    /** The screens opened here: one opened over another stops it, and its result brings it back, as on Android. */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /**
     * Works out the class from the intent's component by an unchecked cast. When there is a
     * caller, its shadow is told who started the new screen, and the caller is paused before the
     * new screen runs create through resume and stopped after, which is the order Android uses.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> start(Intent intent, Activity caller) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            screens.get(caller).pause();
        }
        Start.track(controller.setup());
        if (caller != null) {
            screens.get(caller).stop();
        }
        // Registered under its activity so that later start or returnResult calls using it as the
        // caller can find its controller. A caller that never went through start() is missing from
        // the map, and those calls would then fail on a null controller.
        screens.put(controller.get(), controller);
        idle();
        return controller;
    }

    /** The result of a screen opened with start(intent, caller), delivered as its caller comes back. */
    private void returnResult(Activity caller, Intent intent, Activity screen) {
        // restart runs onRestart and onStart, then the result is delivered, then the caller
        // resumes, which matches the order in which Android delivers a result to a returning
        // caller.
        screens.get(caller).restart();
        // The code and data come from the finished screen's shadow, so that screen must already
        // have set its result and finished.
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        screens.get(caller).resume();
        idle();
    }

    /** Opens the constructor as the main screen's create button does. */
    private ConstructorActivity openFromMainScreen() throws Exception {
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        // This is a static field, so the value stays set for any later test that runs in the same
        // process.
        CompositionFragment.serverFeedType = FeedFragment.FeedType.SERVER;
        ActivityController<? extends Activity> main = Start.track(Start.launch());
        MainTabsFragment tabs = (MainTabsFragment) ((MainActivity) main.get()).getSupportFragmentManager()
                .findFragmentByTag(MainTabsFragment.TAG);
        CompositionFragment feed = (CompositionFragment) tabs.getChildFragmentManager().findFragmentById(R.id.main_tabs_page);
        // Without this pause the tap would fall inside the screens' double-tap guard.
        pause();
        feed.createComboFab.performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Started with no caller, so the main screen is neither paused nor added to screens.
        return (ConstructorActivity) start(intent, null).get();
    }

    static Fragment content(ConstructorActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Picks the photo in the embedded chooser and confirms the crop screen that opens. */
    private void pickPhoto(ConstructorActivity activity, Uri photo) throws Exception {
        assertTrue(content(activity) instanceof ConstructorPhotoChooserFragment);
        pause();
        // Calls the activity's chooser callback directly, as a pick from the embedded chooser
        // would, with "camera" as the source and the remaining arguments left empty.
        activity.onPhotoChosen(Collections.singletonList(new CropNRotateModel(new ImageUriPair(photo, null, null, null))),
                "camera", null, 0, null, null, null);
        // The crop screen is started for result. Any other started screens queued ahead of it are
        // skipped and lost.
        ShadowActivity.IntentForResult crop = nextForResult(activity, 7684);
        ActivityController<Activity> cropScreen = start(crop.intent, activity);
        cropScreen.get().findViewById(R.id.crop_fab).performClick();
        idle();
        assertTrue(cropScreen.get().isFinishing());
        pause();
        // The pause before delivering the result keeps the constructor's next action clear of the
        // double-tap guard.
        returnResult(activity, crop.intent, cropScreen.get());
    }

    /** The next screen started for the given request, passing over the others; null when none. */
    static ShadowActivity.IntentForResult nextForResult(Activity activity, int requestCode) {
        // Each call removes one entry from the queue. Entries passed over are gone for any later
        // lookup, so asking twice for the same code finds nothing unless the screen started
        // another one in between.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == requestCode) {
                return next;
            }
        }
        return null;
    }

    /** On the postprocessing screen the constructor opened, applies the effect and taps done. */
    private void chooseEffect(ConstructorActivity activity, TemplateModel effect) throws Exception {
        // Expects the postprocessing screen in CONSTRUCTOR_ALL mode, which is how it opens after a
        // crop or from the result view.
        ShadowActivity.IntentForResult pp = nextForResult(activity, 8345);
        assertNotNull("the postprocessing screen opens", pp);
        assertEquals(Postprocessing.Kind.CONSTRUCTOR_ALL, pp.intent.getParcelableExtra(Postprocessing.Kind.EXTRA));
        chooseEffect(activity, effect, pp);
    }

    /**
     * Takes an entry that was already pulled from the queue, for callers that first had to check
     * its mode or extras themselves, as the deep link test does.
     */
    private void chooseEffect(ConstructorActivity activity, TemplateModel effect, ShadowActivity.IntentForResult pp) throws Exception {
        assertNotNull("the postprocessing screen opens", pp);
        PostprocessingActivity screen = (PostprocessingActivity) start(pp.intent, activity).get();
        // Applies the effect at position 0. The processing it asks for stays queued until
        // runProcessor starts the service, so that call must come next.
        screen.applyEffect(new ResultInfo.PostprocessingPosition(0, "constructor", 1, effect.legacyId, effect), false, null);
        runProcessor();
        waitFor("the effect on the postprocessing screen", () -> !screen.mResultInfo.isInProgress());
        // done() sets the result and finishes the screen, which is checked before the result is
        // handed back to the constructor.
        screen.done();
        assertTrue(screen.isFinishing());
        returnResult(activity, pp.intent, screen);
    }

    private void runProcessor() {
        Intent intent = OpeProcessorTest.nextStarted(app, OpeProcessor.class);
        // The service is created and handed the app's own intent with start id 1, and it is kept
        // in services so tearDown closes it.
        services.add(Robolectric.buildService(OpeProcessor.class, intent).create().startCommand(0, 1));
    }

    static Bitmap image(ProcessingResultEvent event) {
        // Decodes the file at the result uri's path, so the uri has to be a file uri that points
        // at a local file.
        return BitmapFactory.decodeFile(event.resultUri.getPath());
    }

    /** Left half one colour, right half the other. */
    static void assertHalves(int left, int right, Bitmap bitmap) {
        // Samples one pixel in from opposite corners, away from the edges. On a 64 by 64 image
        // these are (1,1) and (62,62).
        assertColor(left, bitmap.getPixel(1, 1));
        assertColor(right, bitmap.getPixel(bitmap.getWidth() - 2, bitmap.getHeight() - 2));
    }

    /** The view as it draws: left and right of its middle one colour each. */
    static void assertDraws(int left, int right, View view) {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        // For a view 400 pixels wide, the samples are taken at x = 100 and x = 300, at mid height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertColor(left, bitmap.getPixel(view.getWidth() / 4, view.getHeight() / 2));
        assertColor(right, bitmap.getPixel(view.getWidth() * 3 / 4, view.getHeight() / 2));
    }

    @Test
    public void twoPhotosGoThroughTwoStepsAndReachTheShareScreen() throws Exception {
        // Gives the gallery one 64 by 64 green image, so the second variant's chooser has exactly
        // one item to list.
        NewPhotoChooserActivityTest.Gallery.install();
        NewPhotoChooserActivityTest.Gallery.add(64, 64, GREEN);
        ConstructorActivity activity = openFromMainScreen();
        assertTrue(content(activity) instanceof ConstructorPhotoChooserFragment);
        // The variants strip stays hidden while nothing has been chosen yet.
        assertEquals(View.GONE, activity.findViewById(R.id.variants_fragment_container).getVisibility());

        // first photo: invert, then mirror
        pickPhoto(activity, photo(app, "constructor_a", ORANGE, BLUE));
        chooseEffect(activity, effect(31, "invert"));
        ConstructorModel first = activity.getActiveVariant();
        assertEquals(1, first.getStepsSize());
        assertTrue(content(activity) instanceof ConstructorResultFragment);
        // The first step inverts each half in place: invert(ORANGE) on the left and invert(BLUE)
        // on the right.
        assertHalves(invert(ORANGE), invert(BLUE), image(first.getResult(0)));
        // the result view is laid out and draws it
        CollageView collage = ((ConstructorResultFragment) content(activity)).collageView;
        waitFor("the result drawn", () -> collage.getImageDrawable() != null);
        assertDraws(invert(ORANGE), invert(BLUE), collage);
        // the start tutorial comes over the first result, once; a tap closes it
        assertNotNull(activity.tutorialPopup);
        assertTrue(activity.tutorialPopup.isShowing());
        // wasShown is recorded, which is what keeps the tutorial to a single showing.
        assertTrue(ConstructorStartTutorialLayout.wasShown(activity));
        activity.tutorialPopup.getContentView().performClick();
        idle();
        assertNull(activity.tutorialPopup);

        pause();
        ((ConstructorResultFragment) content(activity)).openPostprocessing(Postprocessing.Kind.CONSTRUCTOR_ALL);
        chooseEffect(activity, effect(32, "mirror"));
        assertEquals(2, first.getStepsSize());
        // The mirror swaps the inverted halves, giving invert(BLUE) on the left and invert(ORANGE)
        // on the right. The view then moves to the new step, at index 1.
        assertHalves(invert(BLUE), invert(ORANGE), image(first.getFinalResult()));
        assertEquals(1, ((ConstructorResultFragment) content(activity)).mActiveIndex);

        // second photo: a new variant with the same steps, processed step by step
        ConstructorVariantsFragment variants = (ConstructorVariantsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.variants_fragment_container);
        pause();
        // The strip's last child is tapped, and afterwards the active variant index is 1, which
        // means a second variant was added and shown.
        variants.listView.getChildAt(variants.listView.getChildCount() - 1).performClick();
        idle();
        assertEquals(1, activity.mActiveVariantIndex);
        // its chooser lists the gallery's photo
        pause();
        PhotoChooserImageFragment gallery = (PhotoChooserImageFragment) ((ConstructorPhotoChooserFragment) content(activity))
                .getPhotoChooserPagerFragment().findPage(0);
        waitFor("the gallery", () -> gallery.imageAdapter != null && gallery.imageAdapter.getItemCount() == 1);
        assertTrue(gallery.recyclerView.getHeight() > 0 && gallery.recyclerView.getChildCount() > 0);
        pickPhoto(activity, photo(app, "constructor_b", GREEN, ORANGE));
        ConstructorModel second = activity.getActiveVariant();
        // The new variant takes both of the first variant's steps, so no postprocessing screen
        // opens for it.
        assertEquals(2, second.getStepsSize());
        assertNull("no postprocessing for a variant with steps", nextForResult(activity, 8345));

        // share from the first step asks which combo; the whole combo is not ready, so the view
        // moves to its last step, which processes both
        pause();
        activity.getMenu().performIdentifierAction(R.id.menu_share, 0);
        idle();
        // Confirming the dialog accepts moving the view to the combo's last step.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Each pass runs one processor start: step 0 on the photo, then step 1 on step 0's result.
        for (int step = 0; step < 2; step++) {
            runProcessor();
            final int index = step;
            waitFor("step " + step, () -> second.hasResult(index));
        }
        // GREEN|ORANGE inverted and then mirrored gives invert(ORANGE) on the left and
        // invert(GREEN) on the right.
        assertHalves(invert(ORANGE), invert(GREEN), image(second.getFinalResult()));

        pause();
        activity.getMenu().performIdentifierAction(R.id.menu_share, 0);
        idle();
        // With the combo ready, a second share starts a ShareActivity subclass for result,
        // carrying the final result event.
        ShadowActivity.IntentForResult share = nextForResult(activity, 7867);
        assertTrue(ShareActivity.class.isAssignableFrom(Class.forName(share.intent.getComponent().getClassName())));
        ProcessingResultEvent shared = share.intent.getParcelableExtra(ProcessingResultEvent.EXTRA);
        assertEquals(second.getFinalResult().resultUri, shared.resultUri);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aWebComboBuilderLinkSkipsTheChooserAndItsShareOpensThePayload() throws Exception {
        Uri photo = photo(app, "constructor_web", ORANGE, BLUE);
        // The page url is on the test server's combo builder backend, and the third value is the
        // address the payload later opens with ACTION_VIEW.
        WebComboBuilderUtils.Data data = new WebComboBuilderUtils.Data(
                Start.server.url(ComboBuilderBackend.PREFIX + "constructor-page"), photo.toString(),
                "https://combo.example/opened", true);
        // as the deep links service opens it, on a device up for a while (its double-tap guard)
        pause();
        ConstructorActivity activity = (ConstructorActivity) start(ConstructorActivity.createDeeplinkIntent(app, data,
                new ImageUriPair(photo, photo, null, null), 1), null).get();
        // The deep link skips the chooser. The effects open in CONSTRUCTOR_EFFECTS mode, carrying
        // the link's photo as the event's result uri.
        assertFalse(content(activity) instanceof ConstructorPhotoChooserFragment);
        ShadowActivity.IntentForResult pp = nextForResult(activity, 8345);
        assertNotNull("the effects open at once", pp);
        assertEquals(Postprocessing.Kind.CONSTRUCTOR_EFFECTS, pp.intent.getParcelableExtra(Postprocessing.Kind.EXTRA));
        assertEquals(photo, ((ProcessingResultEvent) pp.intent.getParcelableExtra(ProcessingResultEvent.EXTRA)).resultUri);

        // the link's photo, never uploaded, goes through the first effect on the server
        chooseEffect(activity, effect(48, "invert"), pp);
        ConstructorModel model = activity.getActiveVariant();
        assertEquals(1, model.getStepsSize());
        assertHalves(invert(ORANGE), invert(BLUE), image(model.getResult(0)));
        dismissTutorial(activity);

        // done shares the result: the page gets its remote copy, the payload opens
        pause();
        activity.getMenu().performIdentifierAction(R.id.menu_done, 0);
        idle();
        // Done starts the share service, which is then created by hand and given that intent
        // through a direct onStartCommand call.
        Intent service = OpeProcessorTest.nextStarted(app, WebComboBuilderShareService.class);
        ServiceController<WebComboBuilderShareService> share = Robolectric.buildService(WebComboBuilderShareService.class, service).create();
        services.add(share);
        share.get().onStartCommand(service, 0, 1);
        waitFor("the screen to close", activity::isFinishing);
        // The page receives the result's remote uri, which lives on the test server.
        assertEquals(model.getFinalResult().remoteUri.toString(), Start.server.comboBuilder.getPosted("constructor-page"));
        assertTrue(model.getFinalResult().remoteUri.toString().startsWith(Start.server.url("/")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://combo.example/opened"), opened.getData());

        // cancelling the first effect of a link leaves the screen
        pause();
        ConstructorActivity again = (ConstructorActivity) start(ConstructorActivity.createDeeplinkIntent(app, data,
                new ImageUriPair(photo, photo, null, null), 1), null).get();
        pp = nextForResult(again, 8345);
        PostprocessingActivity screen = (PostprocessingActivity) start(pp.intent, again).get();
        // Back on the postprocessing screen without applying anything returns a result the
        // constructor reads as a cancel. For a link's first effect, that cancel closes the
        // constructor.
        screen.onBackPressed();
        returnResult(again, pp.intent, screen);
        assertTrue(again.isFinishing());
    }

    @Test
    public void backAndCancelFollowTheStateOfTheCombo() throws Exception {
        // nothing chosen: back leaves at once
        ConstructorActivity empty = (ConstructorActivity) start(ConstructorActivity.createIntent(app), null).get();
        // With no photo chosen there is nothing to lose, so back finishes without asking.
        empty.onBackPressed();
        idle();
        assertTrue(empty.isFinishing());

        // a photo whose first effect is cancelled: the chooser comes back
        ConstructorActivity activity = (ConstructorActivity) start(ConstructorActivity.createIntent(app), null).get();
        pickPhoto(activity, photo(app, "constructor_back", ORANGE, BLUE));
        ShadowActivity.IntentForResult pp = nextForResult(activity, 8345);
        PostprocessingActivity screen = (PostprocessingActivity) start(pp.intent, activity).get();
        screen.onBackPressed();
        returnResult(activity, pp.intent, screen);
        // Cancelling the first effect empties the variant's original photo and puts the chooser
        // back in the content frame.
        assertTrue(activity.getActiveVariant().isOriginalEmpty());
        assertTrue(content(activity) instanceof ConstructorPhotoChooserFragment);

        // with a step, back asks before leaving
        pickPhoto(activity, photo(app, "constructor_back", ORANGE, BLUE));
        chooseEffect(activity, effect(42, "sepia"));
        dismissTutorial(activity);
        activity.onBackPressed();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("leave_dialog"));
        assertFalse(activity.isFinishing());

        // an extra variant left without a photo is dropped by back, and the first comes back
        ((LeaveDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("leave_dialog")).dismissAllowingStateLoss();
        idle();
        pause();
        ConstructorVariantsFragment variants = (ConstructorVariantsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.variants_fragment_container);
        // The variant is added directly instead of by a tap. It has no photo yet, so the content
        // frame shows the chooser.
        variants.addVariant();
        idle();
        assertEquals(2, activity.mVariants.size());
        assertTrue(content(activity) instanceof ConstructorPhotoChooserFragment);
        activity.onBackPressed();
        idle();
        // Back removes only the variant that has no photo. Index 0 becomes active again and its
        // result fragment comes back.
        assertEquals(1, activity.mVariants.size());
        assertEquals(0, activity.mActiveVariantIndex);
        assertTrue(content(activity) instanceof ConstructorResultFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onReturnAVariantWhoseResultIsGoneIsDroppedAndTheActiveOneClosesTheScreen() throws Exception {
        pause();
        ActivityController<ConstructorActivity> controller = start(ConstructorActivity.createIntent(app), null);
        ConstructorActivity activity = controller.get();
        pickPhoto(activity, photo(app, "constructor_kept", ORANGE, BLUE));
        chooseEffect(activity, effect(43, "invert"));
        dismissTutorial(activity);
        pause();
        ((ConstructorVariantsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.variants_fragment_container)).addVariant();
        idle();
        pickPhoto(activity, photo(app, "constructor_other", GREEN, BLUE));
        runProcessor();
        ConstructorModel second = activity.getActiveVariant();
        waitFor("the second photo's step", () -> second.hasResult(0));
        assertHalves(invert(GREEN), invert(BLUE), image(second.getResult(0)));

        // the first variant's result is deleted while the screen is away
        controller.pause().stop();
        assertTrue(new java.io.File(activity.mVariants.get(0).getResult(0).resultUri.getPath()).delete());
        controller.restart().resume();
        // The check for missing results runs on return and finishes later, so the test waits for
        // the variant count to drop.
        waitFor("the variant to be dropped", () -> activity.mVariants.size() == 1);
        // Compared by identity: the same model object stays active after the first variant is
        // dropped.
        assertTrue(activity.getActiveVariant() == second);
        assertFalse(activity.isFinishing());

        // the shown variant's result is deleted too: the screen closes
        controller.pause().stop();
        assertTrue(new java.io.File(second.getResult(0).resultUri.getPath()).delete());
        controller.restart().resume();
        // Once the shown variant's result is gone as well and no variant remains, the screen
        // finishes.
        waitFor("the screen to close", activity::isFinishing);
    }

    @Test
    public void onReturnAnEarlierVariantWhoseResultIsGoneIsDroppedAndTheShownOneStaysShown() throws Exception {
        ConstructorActivity activity = invertThenMirrorWithASecondPhoto("constructor_middle", GREEN, BLUE);
        ConstructorModel second = activity.getActiveVariant();
        pause();
        variants(activity).addVariant();
        idle();
        pickPhoto(activity, photo(app, "constructor_third", BLUE, GREEN));
        pause();
        // The strip's child 1 is the second variant, which becomes the shown one before the screen
        // goes away.
        variants(activity).listView.getChildAt(1).performClick();
        idle();
        assertTrue(activity.getActiveVariant() == second);

        // the first variant's result is deleted while the screen is away
        ActivityController<?> controller = screens.get(activity);
        controller.pause().stop();
        assertTrue(new java.io.File(activity.mVariants.get(0).getResult(0).resultUri.getPath()).delete());
        controller.restart().resume();
        // Three variants drop to two. The shown model stays shown even though its position in the
        // list moves from 1 to 0.
        waitFor("the variant to be dropped", () -> activity.mVariants.size() == 2);
        assertTrue("the shown variant stays shown", activity.getActiveVariant() == second);
    }

    @Test
    public void aResultsEditComboOpensItsStepAndResultInTheConstructor() throws Exception {
        // a photo processed with an effect, as the chooser's path does
        TemplateModel template = effect(44, "sepia");
        // The photo goes through the crop screen with a template, the same path the chooser uses,
        // and that produces a ResultActivity.
        CropNRotateModel[] picked = {new CropNRotateModel(new ImageUriPair(photo(app, "constructor_edit", ORANGE, BLUE), null, null, null))};
        pause();
        Activity crop = start(CropNRotateActivity.createCropIntent(app, com.norvenia.photolab.events.BaseEvent.newSessionId(),
                template, 1, picked), null).get();
        crop.findViewById(R.id.crop_fab).performClick();
        idle();
        runProcessor();
        // The result screen is started without a caller, from the crop screen's plain
        // started-activity queue.
        ResultActivity result = (ResultActivity) start(shadowOf(crop).getNextStartedActivity(), null).get();
        waitFor("the result", result::hasResultEvent);
        pause();

        result.getMenu().performIdentifierAction(R.id.edit_combo, 0);
        // The edit_combo start may arrive later, so the queue is peeked until an intent appears
        // and only then taken.
        waitFor("the constructor", () -> shadowOf(result).peekNextStartedActivity() != null);
        Intent intent = shadowOf(result).getNextStartedActivity();
        // The intent carries a ConstructorModel under TemplateModel.EXTRA that has one step.
        ConstructorModel combo = intent.getParcelableExtra(TemplateModel.EXTRA);
        assertEquals(1, combo.getStepsSize());

        ConstructorActivity activity = (ConstructorActivity) start(intent, null).get();
        assertTrue(content(activity) instanceof ConstructorResultFragment);
        ConstructorModel model = activity.getActiveVariant();
        assertEquals("sepia", model.getStepLegacyId(0));
        assertTrue("the combo's result comes along", model.hasResult(0));
        assertFalse(model.isCurrentlyProcessing());
        Bitmap shown = image(model.getResult(0));
        Bitmap processed = image(result.mResultEvent);
        // Pixels near the two top corners of the constructor's result must match the result
        // screen's own output, showing that the result was reused instead of processed again.
        assertColor(processed.getPixel(1, 1), shown.getPixel(1, 1));
        assertColor(processed.getPixel(processed.getWidth() - 2, 1), shown.getPixel(shown.getWidth() - 2, 1));
    }

    /**
     * A combo of invert then mirror on an orange|blue photo, then a second photo (given colours)
     * added as a variant, whose first step is processed and shown.
     */
    private ConstructorActivity invertThenMirrorWithASecondPhoto(String name, int left, int right) throws Exception {
        pause();
        ConstructorActivity activity = (ConstructorActivity) start(ConstructorActivity.createIntent(app), null).get();
        pickPhoto(activity, photo(app, name + "_a", ORANGE, BLUE));
        chooseEffect(activity, effect(45, "invert"));
        dismissTutorial(activity);
        pause();
        ((ConstructorResultFragment) content(activity)).openPostprocessing(Postprocessing.Kind.CONSTRUCTOR_ALL);
        chooseEffect(activity, effect(46, "mirror"));
        pause();
        variants(activity).addVariant();
        idle();
        pickPhoto(activity, photo(app, name + "_b", left, right));
        runProcessor();
        ConstructorModel second = activity.getActiveVariant();
        waitFor("the second photo's first step", () -> second.hasResult(0));
        return activity;
    }

    private static ConstructorVariantsFragment variants(ConstructorActivity activity) {
        return (ConstructorVariantsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.variants_fragment_container);
    }

    @Test
    public void aStepInsertedInOneVariantIsProcessedAgainInTheOther() throws Exception {
        ConstructorActivity activity = invertThenMirrorWithASecondPhoto("constructor_insert", GREEN, BLUE);
        ConstructorModel first = activity.mVariants.get(0);
        ConstructorModel second = activity.getActiveVariant();
        ConstructorVariantsFragment variants = variants(activity);
        // After the second photo's first step, the view is on step 0.
        assertEquals(0, ((ConstructorResultFragment) content(activity)).mActiveIndex);

        // an effect added on the first step goes in after it, in every variant
        pause();
        ((ConstructorResultFragment) content(activity)).openPostprocessing(Postprocessing.Kind.CONSTRUCTOR_ALL);
        // The new effect goes in after step 0, at index 1, in every variant, and mirror moves to
        // index 2.
        chooseEffect(activity, effect(47, "grayscale"));
        for (ConstructorModel model : activity.mVariants) {
            assertEquals("grayscale", model.getStepLegacyId(1));
            assertEquals("mirror", model.getStepLegacyId(2));
        }
        // The shown variant already has a result at index 1, while the first variant's results
        // from that index on are dropped.
        assertTrue(second.hasResult(1));
        assertFalse("the other variant's later results are dropped", first.hasResult(1));

        // back on the first photo, the inserted step is processed on its first result
        pause();
        variants.listView.getChildAt(0).performClick();
        idle();
        assertEquals(0, activity.mActiveVariantIndex);
        // Showing the first variant again queues its inserted step, which this processor run then
        // handles.
        runProcessor();
        waitFor("the inserted step", () -> first.hasResult(1));
        int orange = invert(ORANGE);
        // The expected grey uses the usual luma weights 0.299, 0.587 and 0.114, applied to the
        // inverted orange and then rounded.
        int gray = (int) Math.round(0.299 * Color.red(orange) + 0.587 * Color.green(orange) + 0.114 * Color.blue(orange));
        assertColor(Color.rgb(gray, gray, gray), image(first.getResult(1)).getPixel(1, 1));
    }

    @Test
    public void aStepRemovedOrChangedFromTheMenuIsProcessedAgain() throws Exception {
        ConstructorActivity activity = invertThenMirrorWithASecondPhoto("constructor_change", GREEN, ORANGE);
        ConstructorModel first = activity.mVariants.get(0);
        ConstructorModel second = activity.getActiveVariant();
        ConstructorVariantsFragment variants = variants(activity);

        // the shown first step removed: the mirror that followed it is processed on the photo
        pause();
        // Delete removes the shown step 0 (invert) from every variant, leaving mirror as the only
        // step.
        activity.getMenu().performIdentifierAction(R.id.delete, 0);
        idle();
        assertEquals(1, first.getStepsSize());
        assertEquals("mirror", second.getStepLegacyId(0));
        runProcessor();
        waitFor("the mirror on the second photo", () -> second.hasResult(0));
        // GREEN|ORANGE mirrored with no inversion gives ORANGE on the left and GREEN on the right.
        assertHalves(ORANGE, GREEN, image(second.getResult(0)));
        // and on the first photo, when it is shown again
        pause();
        variants.listView.getChildAt(0).performClick();
        idle();
        runProcessor();
        waitFor("the mirror on the first photo", () -> first.hasResult(0));
        // ORANGE|BLUE mirrored gives BLUE on the left and ORANGE on the right.
        assertHalves(BLUE, ORANGE, image(first.getResult(0)));

        // the step changed to another effect: the other photo processes it again
        pause();
        // Edit reopens postprocessing for the shown step, and the chosen effect then replaces that
        // step instead of adding a new one.
        activity.getMenu().performIdentifierAction(R.id.edit, 0);
        idle();
        chooseEffect(activity, effect(53, "invert"));
        assertEquals("invert", first.getStepLegacyId(0));
        assertEquals(1, first.getStepsSize());
        assertHalves(invert(ORANGE), invert(BLUE), image(first.getResult(0)));
        // The other variant's result for the changed step is dropped and is processed again only
        // once that variant is shown.
        assertFalse(second.hasResult(0));
        pause();
        variants.listView.getChildAt(1).performClick();
        idle();
        runProcessor();
        waitFor("the changed step on the second photo", () -> second.hasResult(0));
        assertHalves(invert(GREEN), invert(ORANGE), image(second.getResult(0)));
    }

    /** The start tutorial shows over the first result once; a tap closes it. */
    static void dismissTutorial(ConstructorActivity activity) {
        // Does nothing when the tutorial never appeared or has already been closed.
        if (activity.tutorialPopup != null) {
            activity.tutorialPopup.dismiss();
            idle();
        }
    }
}
