/*
 * Tests sharing a remote result from a banner page. The share link opens an app chooser; picking
 * the installed target app starts WebShareService, which downloads the file from the stub server;
 * the file then reaches that app through the FileProvider. setUp resets WorkManager, clears
 * FileProvider's static cache of path roots, points the app at the stub server and installs a fake
 * send target. share drives everything up to the service run, and each test then waits for the
 * share intent, a sticky WebShareEvent, or the progress dialog closing.
 */
package com.norvenia.photolab.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.ShareActivityTest;
import com.norvenia.photolab.activities.WebBannerActivity;
import com.norvenia.photolab.activities.WebBannerActivityTest;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.events.WebShareEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.services.WebShareService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A banner page shares a result (action://share): the apps that take it are offered, the remote
 * file is downloaded from the replacement server by WebShareService, then sent to the app picked
 * through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareProcessorTest {

    /**
     * Package and activity of the fake send app that setUp installs and share picks.
     */
    static final String TARGET_PACKAGE = "org.example.target";
    static final String TARGET_ACTIVITY = "org.example.target.SendActivity";

    Application app;
    WebBannerActivity page;
    ActivityController<? extends WebBannerActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShareActivityTest.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its parsed roots in a static map; clearing it makes them be read
        // again for this test's application.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Start.pointAtServer(app);
        ShareActivityTest.installSendApp(app, TARGET_PACKAGE, TARGET_ACTIVITY);
    }

    @After
    public void tearDown() {
        // Start.closeScreens closes the screens this test opened.
        Start.closeScreens();
    }

    /** The page's share link tapped, and the target app picked from the apps offered. */
    void share(Uri remote) throws Exception {
        page = (controller = WebBannerActivityTest.openPage(app, "ai-drawing__guide")).get();
        // The remote URI is encoded into the remote_result_uri parameter; tap returns true when
        // the page handled the link.
        assertTrue(WebBannerActivityTest.tap(page, "action://share?remote_result_uri=" + Uri.encode(remote.toString())));
        // The chooser of apps appears as an AlertDialog.
        Start.waitFor("the apps", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The target app's label is what the chooser rows are compared against.
        CharSequence target = app.getPackageManager().resolveActivity(new Intent().setClassName(TARGET_PACKAGE, TARGET_ACTIVITY), 0)
                .loadLabel(app.getPackageManager());
        for (int i = 0; i < apps.getCount(); i++) {
            if (target.equals(apps.getItemAtPosition(i))) {
                // Clicks every row whose item equals the target's label.
                apps.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the download service the processor started, as Android would.
        Intent intent = OpeProcessorTest.nextStarted(app, WebShareService.class);
        assertNotNull("a progress dialog while downloading",
                page.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        // Nothing is shared while the download has not yet run.
        assertNull(shadowOf(page).peekNextStartedActivity());
        // Calls onStartCommand directly with the captured intent.
        Robolectric.buildService(WebShareService.class, intent).create().get().onStartCommand(intent, 0, 1);
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Stops once read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void aRemoteResultIsDownloadedThenSentToTheApp() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        // The file is stored on the stub server, and its URL becomes the remote result.
        share(Uri.parse(Start.server.storeFile(image, "image/jpeg")));

        Start.waitFor("the share intent", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(new ComponentName(TARGET_PACKAGE, TARGET_ACTIVITY), sent.getComponent());
        assertEquals("image/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Utils.FILE_PROVIDER_AUTHORITY, stream.getAuthority());
        // Reading through the content resolver shows the FileProvider serves exactly the stored
        // bytes.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(image, read(in));
        }
        // Once the share is sent, the progress dialog is gone.
        assertNull(page.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
    }

    @Test
    public void aResultDownloadedWhileThePageIsPausedIsSentOnResume() throws Exception {
        share(Uri.parse(Start.server.storeFile(new byte[] {1, 2, 3}, "image/jpeg")));
        // Pausing before the download ends means the finished download is left as a sticky
        // WebShareEvent.
        controller.pause();
        Start.waitFor("the download", () -> EventBus.getDefault().getStickyEvent(WebShareEvent.class) != null);
        // Nothing is sent while the page is paused.
        assertNull(shadowOf(page).peekNextStartedActivity());

        // Resuming lets the page pick up the sticky event and send the share.
        controller.resume();
        Start.waitFor("the share intent", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(new ComponentName(TARGET_PACKAGE, TARGET_ACTIVITY), shadowOf(page).getNextStartedActivity().getComponent());
    }

    @Test
    public void aMissingRemoteResultEndsInAnErrorAndNothingIsSent() throws Exception {
        // A path the server holds no file for, so the download fails.
        share(Uri.parse(Start.server.url("/files/missing.jpg")));

        // The processor takes the error event and closes its progress dialog.
        Start.waitFor("the error", () -> page.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
        // The error event is consumed, leaving no sticky copy behind.
        assertNull(EventBus.getDefault().getStickyEvent(WebShareErrorEvent.class));
        assertNull(shadowOf(page).peekNextStartedActivity());
    }
}
