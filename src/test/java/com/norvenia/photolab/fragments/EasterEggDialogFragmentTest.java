/*
 * Robolectric tests for the debug dialog on the about screen, checking that its radio groups,
 * check boxes, buttons and text fields reach the app's settings. open() builds the activity only
 * once per test: it first resets the analytics singleton and stops its flush thread, then shows a
 * new dialog through Utils.showDialogFragment and returns it by TAG. close() dismisses the dialog,
 * which saves it, and records whether the restart toast appeared. finish() reads that flag to
 * decide whether to destroy the activity. Results are read back through the dialog's static
 * preference objects and through the SharedPreferences file named by its TAG.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import com.norvenia.analytics.vmanalytics.VMNorveniaAnalyticProvider;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.models.Size;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The debug menu, opened on the about screen as its ten-tap handler opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EasterEggDialogFragmentTest {

    /**
     * Null until the first open(), which uses that to build the activity only once per test.
     */
    private ActivityController<AboutActivityPortrait> controller;
    /**
     * The application context, set by open() and used by clip() and by the settings checks.
     */
    private Context context;

    /**
     * The analytics instance is nulled before the activity exists, so getInstance in
     * quietAnalytics builds one for this test's application; the server is pointed at before setup
     * for the same reason.
     */
    private EasterEggDialogFragment open() throws Exception {
        if (controller == null) {
            AnalyticsWrapper.instance = null;
            context = RuntimeEnvironment.getApplication();
            Start.pointAtServer(context);
            controller = Robolectric.buildActivity(AboutActivityPortrait.class,
                    AboutActivity.getStartIntent(context)).setup();
            quietAnalytics(context);
        }
        AboutActivity activity = controller.get();
        // The dialog is committed asynchronously, so the looper is idled before the lookup by TAG.
        Utils.showDialogFragment(activity.getSupportFragmentManager(), new EasterEggDialogFragment(), EasterEggDialogFragment.TAG);
        idle();
        return (EasterEggDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EasterEggDialogFragment.TAG);
    }

    /**
     * Closing saves. A change that needs a restart posts the exit 800 ms later: after that the
     * test leaves the main looper alone, so the exit never runs (the queue is dropped after the
     * test).
     */
    private void close(EasterEggDialogFragment dialog) {
        dialog.dismiss();
        idle();
        // Only close() sets this flag, and only from the latest toast's text, so a test that never
        // closes the dialog leaves it false.
        restartPending = "Application will now restart".equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Read by finish() after each test.
     */
    private boolean restartPending;

    @After
    public void finish() {
        // Teardown is skipped only when close() saw the restart toast; the analytics singleton is
        // cleared in both cases.
        if (controller != null && !restartPending) {
            controller.pause().stop().destroy();
        }
        AnalyticsWrapper.instance = null;
    }

    /**
     * A fresh process for each test; analytics' flush thread sleeps through SystemClock, which
     * moves the test's clock, so it is stopped before the clock matters.
     */
    private static void quietAnalytics(Context context) throws InterruptedException {
        // The thread is read before stopping so it can still be joined; the join waits at most 5
        // s, and a null thread means there is nothing to wait for.
        VMNorveniaAnalyticProvider provider = AnalyticsWrapper.getInstance(context).vmProvider;
        Thread flush = provider.flushThread.get();
        provider.stopAndCollectEvents();
        if (flush != null) {
            flush.join(5000);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches by displayed text using contentEquals against the CharSequence, casting every child
     * to CheckBox, and fails with the missing title when nothing matches.
     */
    private CheckBox checkBox(EasterEggDialogFragment dialog, String title) {
        for (int i = 0; i < dialog.checkBoxContainer.getChildCount(); i++) {
            CheckBox box = (CheckBox) dialog.checkBoxContainer.getChildAt(i);
            if (title.contentEquals(box.getText())) {
                return box;
            }
        }
        throw new AssertionError("no check box " + title);
    }

    /**
     * Reads the first item of the primary clip as text, so a copy button must have been clicked
     * first.
     */
    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void radioGroupsAndCheckBoxesReachTheirSettings() throws Exception {
        EasterEggDialogFragment dialog = open();
        // The freshly opened dialog shows the "default" config label, prod selected in both radio
        // groups, and one box for each entry in checkBoxControllers.
        assertEquals("default", dialog.currentConfigTextView.getText().toString());
        assertTrue(dialog.prodConfigButton.isChecked());
        assertTrue(dialog.compositionProdButton.isChecked());
        assertEquals(EasterEggDialogFragment.checkBoxControllers.size(), dialog.checkBoxContainer.getChildCount());

        // Radio clicks write at once, not on close: dev config changes both the stored type and
        // the config URL's query.
        dialog.devConfigButton.performClick();
        assertEquals(SyncConfigService.ConfigType.DEV, SyncConfigService.getConfigType(context));
        assertTrue(SyncConfigService.getConfigUrl(context).endsWith("config_type=dev"));
        dialog.compositionTestButton.performClick();
        assertTrue(RestClient.isUseTestServer(context));

        // The forced subscription: "on" offers the active states, "off" the lapsed ones.
        dialog.subscriptionRadioGroup.check(R.id.easter_egg_rb_subscription_off);
        assertTrue(dialog.subsExpiredButton.isShown());
        assertFalse(dialog.subsActiveButton.isShown());
        // Choosing "off" stores the "expired" state before any lapsed button is clicked; picking
        // paused then leaves the stored force value at 2.
        assertEquals("expired", EasterEggDialogFragment.subsStatePref.getValue(context));
        dialog.subsPausedButton.performClick();
        assertEquals("paused", EasterEggDialogFragment.subsStatePref.getValue(context));
        assertEquals(2, context.getSharedPreferences(EasterEggDialogFragment.TAG, Context.MODE_PRIVATE)
                .getInt(EasterEggDialogFragment.forceSubscriptionPref.key, 0));

        // The box's controller reads back as checked straight after the click.
        checkBox(dialog, "Test placement banners").performClick();
        assertTrue(EasterEggDialogFragment.testPlacementsController.isChecked(context));
        // Strict mode is refused in this build: its box does not stick.
        checkBox(dialog, "Strict Mode").performClick();
        // Refused with a "Debug only" toast, and the strict_mode flag in the dialog's preferences
        // stays false.
        assertEquals("Debug only", ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences(EasterEggDialogFragment.TAG, Context.MODE_PRIVATE)
                .getBoolean("strict_mode", false));
        // The config change made above is what makes closing announce a restart.
        close(dialog);
        assertEquals("Application will now restart", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsCopyTokensAndClearImages() throws Exception {
        // Seeds one cached file and a recent-image entry with both a cached copy and a remote
        // link, giving the delete and expire buttons something to act on.
        File images = new File(Utils.getCacheDir(RuntimeEnvironment.getApplication()), CacheAndUpload.IMAGES_DIR_NAME);
        images.mkdirs();
        File cached = new File(images, "a.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(1);
        }
        Context app = RuntimeEnvironment.getApplication();
        RecentImageSource recent = RecentImageSource.getInstance(app);
        Uri source = Uri.parse("content://media/external/images/media/1");
        recent.putCached(source, Uri.fromFile(cached), new Size(10, 10), null);
        // The remote link uses loopback port 1; after expiry it has been replaced in the database.
        recent.putRemote(source, new SizedImageUri(Uri.parse("http://127.0.0.1:1/files/f1.jpg"), new Size(10, 10)));

        EasterEggDialogFragment dialog = open();

        // With no one signed in, the copied token is the empty string.
        dialog.copyTokenButton.performClick();
        assertEquals("", clip());
        dialog.copyStoredParamsButton.performClick();
        assertTrue(clip().startsWith("{"));

        // Deletion finishes in the background, so waitFor polls until the file is gone and the
        // toast has appeared.
        dialog.deleteImagesButton.performClick();
        Start.waitFor("the cache deleted", () -> !cached.exists() && "Cached images deleted".equals(ShadowToast.getTextOfLatestToast()));

        dialog.expireImagesButton.performClick();
        Start.waitFor("the remote links expired", () -> "All remote links are dead".equals(ShadowToast.getTextOfLatestToast()));
        // After expiry, the first recent row's URI points at the temporary-images host.
        try (Cursor cursor = recent.dbHelper.getReadableDatabase().query(DbHelper.TABLE_RECENT,
                new String[]{DbHelper.RecentColumns.URI}, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).startsWith("http://temp-images.example/"));
        }

        // The test button fills in a URL ending in callback.html; cleaning empties the field, and
        // closing then stores null.
        dialog.webTabUrlTestButton.performClick();
        assertTrue(dialog.webTabUrlEditText.getText().toString().endsWith("callback.html"));
        dialog.webTabUrlCleanButton.performClick();
        assertEquals("", dialog.webTabUrlEditText.getText().toString());
        close(dialog);
        assertNull(EasterEggDialogFragment.webTabUrlPref.getValue(context));
    }

    @Test
    public void fieldsAreSavedOnClose() throws Exception {
        EasterEggDialogFragment dialog = open();
        // Surrounding spaces are trimmed and the code is upper-cased on save, so " de " is stored
        // as "DE".
        dialog.geoIpCountryEditText.setText(" de ");
        dialog.subsSkuEditText.setText("");
        dialog.androidIdEditText.setText("custom-android-id");
        close(dialog);

        assertEquals("DE", EasterEggDialogFragment.geoIpCountryPref.getValue(context));
        // An empty sku that was empty before writes nothing.
        assertNull(EasterEggDialogFragment.subsSkuPref.getValue(context));
        assertEquals("custom-android-id", EasterEggDialogFragment.customAndroidIdPref.getValue(context));
        // Utils.getAndroidId returns the custom id once it is saved, and this change also leaves a
        // restart pending.
        assertEquals("custom-android-id", Utils.getAndroidId(context));
        assertTrue(restartPending);
    }

    @Test
    public void savedFieldsShowAgainAndAnUnchangedCloseWritesNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Values stored before opening must appear in the fields, with the country shown
        // upper-cased.
        EasterEggDialogFragment.geoIpCountryPref.setValue(app, "de");
        EasterEggDialogFragment.customAndroidIdPref.setValue(app, "custom-android-id");
        EasterEggDialogFragment.customAidPref.setValue(app, "custom-aid");

        EasterEggDialogFragment dialog = open();
        assertEquals("DE", dialog.geoIpCountryEditText.getText().toString());
        assertEquals("custom-android-id", dialog.androidIdEditText.getText().toString());
        assertEquals("custom-aid", dialog.aidEditText.getText().toString());
        assertTrue(dialog.testConfigButton.isEnabled());
        close(dialog);
        // Closing with nothing changed raises no restart toast, and the stored aid stays in effect
        // through Utils.getAid.
        assertFalse(restartPending);
        assertEquals("custom-aid", Utils.getAid(app));
    }
}
