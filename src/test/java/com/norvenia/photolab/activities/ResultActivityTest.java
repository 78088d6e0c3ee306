/*
 * Robolectric tests that reach the result screen the way the app does and then exercise what it
 * offers: sharing, stickers, effects, variants, errors, ratings, neuro portraits and the tutorial.
 * Each test writes a two-colour photo and sends it through the crop screen with pickAndProcess. It
 * reads back the processing and result intents that screen recorded, then launches the result
 * activity and the processing service by hand. The processed image is read by drawing the collage
 * drawable into a bitmap and sampling pixels, and the colours are compared with a small tolerance.
 * Service controllers are collected in services and closed in tearDown. Tests that change the
 * server's config settings reset them in a finally block.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.PostprocessingEffectGroup;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutListFragment;
import com.norvenia.photolab.fragments.NeuroPortraitLayoutViewFragment;
import com.norvenia.photolab.fragments.NeuroPortraitPreviewFragment;
import com.norvenia.photolab.fragments.ProcessingVariantDialogFragment;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.models.neuroport.NeuroPortraitStyleModel;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.services.processing.ProcessorStateData;
import com.norvenia.photolab.utils.Utils;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stubserver.OpeBackend;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.fragments.EditTextDialogFragment;

import org.greenrobot.eventbus.EventBus;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/**
 * The result screen, reached as the user reaches it: a photo is picked for a template, the crop
 * screen's button starts the processing service and opens the result screen, and the replacement
 * server processes the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActivityTest {
    /**
     * ORANGE inverts to (25, 105, 135) and BLUE to (235, 215, 55); neither lands within 3 levels
     * of the other colour.
     */
    static final int ORANGE = Color.rgb(230, 150, 120);
    static final int BLUE = Color.rgb(20, 40, 200);

    private Application app;
    /**
     * Every service controller built in a test is added here, so tearDown can close them together.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Unlike the camera test, this needs no permissions or camera input: photos are written
        // into the app's own files directory.
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // The processing service binds the uploader; Robolectric hands it this instance.
        services.add(OpeProcessorTest.bindableUploader(app));
    }

    @After
    public void tearDown() {
        OpeProcessorTest.closeAll(services);
    }

    static void idle() {
        // Runs main-looper tasks that are already due without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 40x30 photo: the left half orange (a skin tone), the right half blue.
     */
    public static Uri photo(Application app, String name, int left, int right) throws Exception {
        // The split falls at x = 20, so any x below 20 takes the left colour; passing the same
        // colour twice gives a one-colour photo.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bitmap.setPixel(x, y, x < 20 ? left : right);
            }
        }
        // The file name comes only from name, so two calls with the same name within a test
        // overwrite one another.
        File file = new File(app.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the only colour changes the tests have to allow for come from
            // scaling.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static TemplateModel template(long id, String legacyId, int apiType) {
        // Only id, legacyId and apiType vary; legacyId fills two positions and the other arguments
        // are the same for every template.
        return new TemplateModel(id, legacyId, false, 1, null, false, false, null, legacyId, apiType,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null);
    }

    /** A template of the replacement server's config, as the config sync stores it. */
    public static TemplateModel synced(Application app, String legacyId) {
        // configExpiredAt is cleared before the sync service starts, and Start.runConfigSync then
        // runs the sync through, so the server's templates are in the database when it is read.
        SyncConfigService.configExpiredAt = 0;
        SyncConfigService.startIfNotRunning(app, true, "test");
        Start.runConfigSync();
        // Searches category 1 only; if no template there has the legacy id, get() throws
        // NoSuchElementException and the test fails.
        return new DbHelper(app).getCategoryTemplates(1).stream()
                .filter(template -> legacyId.equals(template.legacyId)).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // Unlike the camera test's helper, this lets ClassNotFoundException propagate through its
        // throws clause.
        ActivityController<T> controller = Start.track(Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup());
        idle();
        return controller;
    }

    /**
     * Picks the photo for the template on the crop screen and taps its button: the processing
     * service is started and the result screen opened, as the photo chooser's path does.
     */
    private ActivityController<ResultActivity> pickAndProcess(TemplateModel template) throws Exception {
        // Every call writes the same "photo" file, with orange on the left and blue on the right.
        return pickAndProcess(template, photo(app, "photo", ORANGE, BLUE));
    }

    private ActivityController<ResultActivity> pickAndProcess(TemplateModel template, Uri photo) throws Exception {
        // A single picked photo; only its Uri is set in the ImageUriPair.
        CropNRotateModel[] picked = {new CropNRotateModel(new ImageUriPair(photo, null, null, null))};
        // A fresh session id for each pick keeps two runs in one test apart.
        ActivityController<Activity> crop = start(CropNRotateActivity.createCropIntent(app,
                BaseEvent.newSessionId(), template, 1, picked));
        // After the tap, idle() lets the crop screen's posted work record the service and activity
        // starts.
        crop.get().findViewById(R.id.crop_fab).performClick();
        idle();

        // The intents are read back in the order the crop screen made them, because Robolectric
        // only records them.
        Intent service = OpeProcessorTest.nextStarted(app, OpeProcessor.class);
        Intent result = shadowOf(crop.get()).getNextStartedActivity();
        ActivityController<ResultActivity> controller = start(result);
        // Start id 1 for the first command; the later commands in these tests pass 2.
        services.add(Robolectric.buildService(OpeProcessor.class, service).create().startCommand(0, 1));
        return controller;
    }

    static Bitmap draw(Drawable drawable) {
        // Android's createBitmap rejects widths or heights of 0 or less, so a drawable with no
        // intrinsic size cannot be drawn this way.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        // Bounds must match the bitmap, or the drawable would paint into an empty rectangle.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    static ResultFragment resultFragment(ResultActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Returns null while content_frame is empty or holds another fragment, so callers can poll
        // on it.
        return fragment instanceof ResultFragment ? (ResultFragment) fragment : null;
    }

    /**
     * Equal but for the rounding of scaling (a few levels per channel).
     */
    static void assertColor(int expected, int actual) {
        String message = String.format("expected #%06x but was #%06x", expected & 0xffffff, actual & 0xffffff);
        // A 3-level allowance per channel; for example, an expected 230 accepts 227 to 233 and
        // fails at 234.
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    static int invert(int color) {
        // Alpha is forced to 255; for example, ORANGE (230, 150, 120) becomes (25, 105, 135).
        return Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    @Test
    public void aPickedPhotoIsProcessedAndTheResultScreenShowsIt() throws Exception {
        ResultActivity activity = pickAndProcess(template(21, "invert", 0)).get();

        Bitmap shown = shownResult(activity);
        // Pixels are sampled one pixel in from opposite corners, far from the seam between the
        // halves, where scaling blends the two colours.
        assertColor(invert(ORANGE), shown.getPixel(1, 1));
        assertColor(invert(BLUE), shown.getPixel(shown.getWidth() - 2, shown.getHeight() - 2));
        assertTrue(activity.isResultReady());

        // the user closes the first-result tutorial and taps share a moment later (a tap right
        // after another action is ignored)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // tutorialPopup stays null when no tutorial was shown, so it is dismissed only if it is
        // present.
        if (resultFragment(activity).tutorialPopup != null) {
            resultFragment(activity).tutorialPopup.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        ShadowActivity.IntentForResult share;
        // Other screens may also have been started for a result; the loop skips them until the
        // share screen's record turns up, or until the queue runs out and share is null.
        do {
            share = shadowOf(activity).getNextStartedActivityForResult();
        } while (share != null && !ShareActivityPortrait.class.getName().equals(share.intent.getComponent().getClassName()));
        assertNotNull("the share screen opens", share);
        assertEquals(7867, share.requestCode);

        // the add button's menu offers a text sticker, which opens the text editor
        Popups popups = resultFragment(activity).popups;
        // Finds the text item's index in the menu; the popup's labels array is indexed the same
        // way, so that label is the one tapped below.
        int text = -1;
        for (int i = 0; i < popups.menu.size(); i++) {
            if (popups.menu.getItem(i).getItemId() == R.id.add_text) text = i;
        }
        assertTrue("text is offered", text >= 0);
        // The add control opens the popup first; tapping the label without it would not reach the
        // menu action.
        resultFragment(activity).plusEditor.plusControl.performClick();
        popups.labels[text].performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(EditTextDialogFragment.TAG)
                instanceof EditTextDialogFragment);
    }

    private static Bitmap shownResult(ResultActivity activity) throws InterruptedException {
        // Checks in this order so each link is known to be non-null before the next one is read.
        waitFor("the processed image on the result screen", () -> resultFragment(activity) != null
                && resultFragment(activity).collageView != null
                && resultFragment(activity).collageView.getImageDrawable() != null);
        return draw(resultFragment(activity).collageView.getImageDrawable());
    }

    @Test
    public void anEffectOfTheSyncedConfigIsAppliedOnTopOfTheResult() throws Exception {
        // Clearing the expiry time before the screen opens means the screen's sync call actually
        // runs.
        SyncConfigService.configExpiredAt = 0;
        ResultActivity activity = pickAndProcess(template(30, "invert", 0)).get();
        // the screen started the config sync; the server's effects reach the database
        Start.runConfigSync();
        shownResult(activity);

        // The add-effect action starts the effects screen for a result; its intent is kept so the
        // result can be returned to the same request later.
        resultFragment(activity).onMenuAction(R.id.add_neuro);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PostprocessingActivity effects = (PostprocessingActivity) start(intent).get();
        // The effect group is created only once the effects are loaded, so the wait checks for
        // null before it compares the count.
        waitFor("the effects listed", () -> effects.getListFragment().effectGroup != null
                && effects.getListFragment().effectGroup.getItemCount() == 6);
        RecyclerView list = effects.getListFragment().effectList;
        // a press that moves and lets go at once ends there: no long press starts later
        List<String> calls = new ArrayList<>();
        PostprocessingEffectGroup group = effects.getListFragment().effectGroup;
        PostprocessingEffectGroup.OnItemLongClickListener listener = group.longClickListener;
        // The recorder is installed only while a view holder is created and is restored right
        // after, so the real list keeps its own listener while the calls from the new holder's
        // view still reach the recorder.
        group.longClickListener = new PostprocessingEffectGroup.OnItemLongClickListener() {
            public void onItemClick(RecyclerView.ViewHolder holder, View view) { calls.add("click"); }
            // Returns true, because add on an ArrayList always returns true, so the long click
            // counts as handled.
            public boolean onItemLongClick(RecyclerView.ViewHolder holder, View view) { return calls.add("long"); }
            public void onItemLongClickEnd(RecyclerView.ViewHolder holder, View view) { calls.add("end"); }
        };
        View dragged = group.onCreateViewHolder(list, 0).itemView;
        group.longClickListener = listener;
        long down = android.os.SystemClock.uptimeMillis();
        // DOWN, MOVE and UP all arrive at the same instant at (1, 1), like a press that moves and
        // lifts straight away.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP}) {
            dragged.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, action, 1, 1, 0));
        }
        // One second covers the long-press delay; only "end" may have been recorded, with no click
        // and no later long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("end"), calls);
        int grayscale = -1;
        // Adapter positions span several groups, so each one is mapped to its group and its index
        // within that group to find grayscale.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            GroupRecyclerViewAdapter.PositionInfo info = effects.getListFragment().adapter.getPositionInfo(i);
            if (info.group == effects.getListFragment().effectGroup
                    && "grayscale".equals(effects.getListFragment().effectGroup.getItem(info.positionInGroup).legacyId)) {
                grayscale = i;
            }
        }
        // Copied into a new variable because the lambda below can capture only an effectively
        // final local.
        int position = grayscale;
        waitFor("the effect shown", () -> list.findViewHolderForAdapterPosition(position) != null);
        // a tap: the cell tells it from a long press by its touch events
        View cell = list.findViewHolderForAdapterPosition(position).itemView;
        long now = android.os.SystemClock.uptimeMillis();
        // DOWN and UP with no time between them, so the cell reads a tap rather than a long press.
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // Choosing the effect starts the processing service again; its intent is read back and run
        // with start id 2.
        services.add(Robolectric.buildService(OpeProcessor.class, OpeProcessorTest.nextStarted(app, OpeProcessor.class))
                .create().startCommand(0, 2));
        // Done once nothing is in progress and the latest result event is no longer the main
        // processing's, meaning the effect's own result has come in.
        waitFor("the effect's result", () -> !effects.mResultInfo.isInProgress()
                && effects.mResultInfo.getLastResultEvent() != effects.mResultInfo.mainProcessingResult.event);

        // done() sets the effects screen's result intent, which is then handed to the result
        // screen as if the effects screen had closed.
        effects.done();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(effects).getResultIntent());
        Bitmap shown = shownResult(activity);
        int gray = invert(ORANGE);
        int level = shown.getPixel(1, 1);
        // With grayscale applied on top, the three channels of the left half agree within 3
        // levels.
        assertEquals("grayscale on top of invert", Color.red(level), Color.green(level), 3);
        assertEquals(Color.green(level), Color.blue(level), 3);
        // invert(ORANGE) is (25, 105, 135), which is not gray, so the shown pixel must differ from
        // it in red or blue.
        assertTrue(Color.red(level) != Color.red(gray) || Color.blue(level) != Color.blue(gray));
    }

    @Test
    public void gifAndEffectTabsArrivingLaterBringBackTheThirdAddButton() throws Exception {
        SyncConfigService.configExpiredAt = 0;
        ResultActivity activity = pickAndProcess(template(31, "invert", 0)).get();
        shownResult(activity);
        Popups popups = resultFragment(activity).popups;
        // Before the tabs arrive, the third add button is hidden.
        assertEquals(View.GONE, popups.buttons[2].getVisibility());

        // the synced config brings gif and effect tabs, and the screen's checker loads again
        Map<String, Object> tab = new HashMap<>();
        tab.put("legacy_id", "tab");
        // Each tab carries a single prop, no_faces_count = 1.
        tab.put("props", Collections.singletonMap("no_faces_count", 1));
        Map<String, Object> tabs = new HashMap<>();
        tabs.put("gif", Collections.singletonList(tab));
        tabs.put("effects", Collections.singletonList(tab));
        Start.server.config.setSettings(Collections.singletonMap("postprocessing", tabs));
        // The finally block clears the server's settings and the cached Settings.sSettings, so
        // later tests start without these tabs.
        try {
            Start.runConfigSync();
            // The fragment's loader is told its content changed, so it reloads from the newly
            // synced data.
            LoaderManager.getInstance(resultFragment(activity)).getLoader(1072204570).onContentChanged();
            // Three menu items mean the third button and its label get shown.
            waitFor("three add buttons", () -> popups.menu.size() == 3);
            assertEquals(View.VISIBLE, popups.buttons[2].getVisibility());
            assertEquals(View.VISIBLE, popups.labels[2].getVisibility());
        } finally {
            Start.server.config.setSettings(null);
            Settings.sSettings = null;
        }
    }

    @Test
    public void aVariantOfferOpensTheVariantsDialogAndThePickedVariantIsShown() throws Exception {
        // A template from the server's synced config, picked by the OpeBackend.VARIANTS legacy id.
        ResultActivity activity = pickAndProcess(synced(app, OpeBackend.VARIANTS)).get();
        waitFor("the variants dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(ProcessingVariantDialogFragment.TAG) != null);
        ProcessingVariantDialogFragment dialog = (ProcessingVariantDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ProcessingVariantDialogFragment.TAG);
        // Four variants are offered, and the one at index 3 is named "mirror".
        assertEquals(4, dialog.adapter.getItemCount());
        assertEquals("mirror", dialog.adapter.getItem(3).templateName);
        RecyclerView list = dialog.requireDialog().findViewById(R.id.recyclerView);
        // The clicked view must be laid out first, so the test waits for position 3's holder.
        waitFor("the variants listed", () -> list.findViewHolderForAdapterPosition(3) != null);

        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        Intent resumed = OpeProcessorTest.nextStarted(app, OpeProcessor.class);
        // Picking a variant restarts processing with the saved processor state in the intent
        // rather than from scratch.
        assertNotNull("the state is resumed", resumed.getExtras().get(ProcessorStateData.TAG));
        services.add(Robolectric.buildService(OpeProcessor.class, resumed).create().startCommand(0, 2));

        Bitmap shown = shownResult(activity);
        // The photo is orange on the left and blue on the right, so the mirrored variant shows
        // blue at the left corner and orange at the right.
        assertColor(BLUE, shown.getPixel(1, 1));
        assertColor(ORANGE, shown.getPixel(shown.getWidth() - 2, shown.getHeight() - 2));
    }

    @Test
    public void aProcessingErrorLeavesTheResultScreenByItsCause() throws Exception {
        // No face for a caricature: back to the photo chooser for the same template.
        ResultActivity noFace = pickAndProcess(template(23, "invert", 1), photo(app, "blue", BLUE, BLUE)).get();
        // A template with api type 1 and a photo that is all blue ends in an error, after which
        // the screen finishes itself.
        waitFor("the screen to close", noFace::isFinishing);
        Intent chooser = shadowOf(noFace).getNextStartedActivity();
        assertEquals(NewPhotoChooserActivityPortrait.class.getName(), chooser.getComponent().getClassName());
        // The chooser is reopened for the same template, here the one with legacy id "invert".
        assertEquals("invert", ((TemplateModel) chooser.getParcelableExtra(TemplateModel.EXTRA)).legacyId);

        // An unknown template: back to the main screen.
        ResultActivity unknown = pickAndProcess(template(24, "no_such_effect", 0)).get();
        // A legacy id the server does not know sends the user to the main screen instead.
        waitFor("the screen to close", unknown::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aResultThatArrivesWhileTheScreenIsAwayIsShownOnReturn() throws Exception {
        ActivityController<ResultActivity> controller = pickAndProcess(template(25, "invert", 0));
        // The screen is stopped before processing ends, so the result arrives while it is not
        // visible.
        controller.pause().stop();
        // The result is held as a sticky event on the default EventBus, which keeps it after
        // delivery.
        waitFor("the result", () -> EventBus.getDefault().getStickyEvent(ProcessingResultEvent.class) != null);

        // On return, the screen shows the result that arrived while it was stopped.
        controller.restart().resume();
        assertColor(invert(ORANGE), shownResult(controller.get()).getPixel(1, 1));
    }

    @Test
    public void leavingEverySixthResultAsksForARating() throws Exception {
        ResultActivity activity = pickAndProcess(template(26, "invert", 0)).get();
        shownResult(activity);
        // getPreferences keys by activity class, so every ResultActivity reads this counter;
        // setting it to 4 makes this close the fifth and the next the sixth.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("result_counter", 4).commit();
        activity.finish();
        idle();
        // Leaving the fifth result closes the screen straight away, with no rating dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(RateUsDialogFragment.TAG));
        assertTrue("the fifth result closes", activity.isFinishing());

        ResultActivity sixth = pickAndProcess(template(27, "invert", 0)).get();
        shownResult(sixth);
        sixth.finish();
        idle();
        // On the sixth, the rating dialog is shown and the screen does not finish.
        assertNotNull(sixth.getSupportFragmentManager().findFragmentByTag(RateUsDialogFragment.TAG));
        assertFalse("the sixth stays for the rating", sixth.isFinishing());
    }

    @Test
    public void aNeuroPortraitShowsItsPreviewAndOpensItsLayouts() throws Exception {
        // the config server gives the style two layouts
        String layout = Start.server.storeFile(Start.png(ORANGE, 8), "image/png");
        Map<String, Object> portraitStyle = new HashMap<>();
        // The style's id of 28 matches the id of the template wrapped below.
        portraitStyle.put("id", 28);
        portraitStyle.put("layouts", Arrays.asList(new NeuroLayout(1, layout), new NeuroLayout(2, layout)));
        Start.server.config.setSettings(Collections.singletonMap("neuro_portrait",
                Collections.singletonMap("styles", Collections.singletonList(portraitStyle))));
        SyncConfigService.configExpiredAt = 0;
        NeuroPortraitStyleModel style = new NeuroPortraitStyleModel(template(28, "invert", 0), null);
        ResultActivity activity;
        // The settings are cleared in finally once the screen has synced them, even if starting
        // the screen throws.
        try {
            activity = pickAndProcess(style).get();
            Start.runConfigSync();
        } finally {
            Start.server.config.setSettings(null);
        }
        waitFor("the portrait preview", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof NeuroPortraitPreviewFragment);
        NeuroPortraitPreviewFragment preview = (NeuroPortraitPreviewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        ImageView image = preview.requireView().findViewById(R.id.preview_large);
        // The large preview gets its drawable after the fragment appears, so it is polled
        // separately.
        waitFor("the portrait", () -> image.getDrawable() != null);
        assertColor(invert(ORANGE), draw(image.getDrawable()).getPixel(1, 1));

        preview.requireView().findViewById(R.id.edit).performClick();
        NeuroPortraitLayoutActivity layouts = (NeuroPortraitLayoutActivity) start(
                shadowOf(activity).getNextStartedActivity()).get();
        // The layouts screen works on the same processed result the preview showed.
        assertEquals(preview.getResult().resultUri, layouts.viewModel.processingEvent.resultUri);
        assertTrue(layouts.getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container)
                instanceof NeuroPortraitLayoutViewFragment);
        NeuroPortraitLayoutListFragment list = (NeuroPortraitLayoutListFragment) layouts.getSupportFragmentManager()
                .findFragmentById(R.id.bottom_fragment_container);
        // The two layouts from the config are listed.
        assertEquals(2, list.group.getItemCount());
        RecyclerView items = list.requireView().findViewById(R.id.recyclerView);
        waitFor("the layouts shown", () -> items.findViewHolderForAdapterPosition(1) != null);
        // Tapping the second layout shows it over the portrait and selects id 2.
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        ImageView overlay = ((NeuroPortraitLayoutViewFragment) layouts.getSupportFragmentManager()
                .findFragmentById(R.id.inner_fragment_container)).layoutPreview;
        waitFor("the picked layout", () -> overlay.getVisibility() == View.VISIBLE && overlay.getDrawable() != null);
        assertEquals(2, layouts.viewModel.selectedLayoutId);
    }

    @Test
    public void theResultTutorialShowsOnTheFirstResultOnly() throws Exception {
        ResultActivity first = pickAndProcess(template(29, "invert", 0)).get();
        shownResult(first);
        ResultFragment fragment = resultFragment(first);
        // The tutorial appears after a delay; three seconds on the looper's clock lets it show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull("the tutorial pops up", fragment.tutorialPopup);
        assertTrue(fragment.tutorialPopup.isShowing());
        // Showing the tutorial stores a flag under "result_tutorial".
        assertTrue(Utils.isTutorialShown(app, "result_tutorial"));

        // The second result runs in the same test, so the stored flag is still set and no popup is
        // made.
        ResultActivity second = pickAndProcess(template(30, "invert", 0)).get();
        shownResult(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("seen once is enough", resultFragment(second).tutorialPopup);
    }
}
