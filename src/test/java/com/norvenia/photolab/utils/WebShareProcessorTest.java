package com.norvenia.photolab.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.ShareActivityTest;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.AppShareItem;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Sharing a web result: the remote file is downloaded from the replacement server by
 * WebShareService, then sent to the chosen app through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class WebShareProcessorTest {

    static final String TARGET_PACKAGE = "org.example.target";
    static final String TARGET_ACTIVITY = "org.example.target.SendActivity";

    Application app;
    ActivityController<? extends Activity> controller;
    ToolbarActivity activity;

    @Before
    public void setUp() throws Exception {
        ShareActivityTest.resetWorkManager();
        app = RuntimeEnvironment.getApplication();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = Start.track(Start.launch());
        activity = (ToolbarActivity) controller.get();
        ShareActivityTest.installSendApp(app, TARGET_PACKAGE, TARGET_ACTIVITY);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    AppShareItem targetItem() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0)) {
            if (TARGET_PACKAGE.equals(info.activityInfo.packageName)) {
                return new AppShareItem(null, ProcessingResultEvent.Kind.IMAGE, info);
            }
        }
        throw new AssertionError("no target app");
    }

    WebShareProcessor processor(Uri remote) {
        WebShareProcessor processor = new WebShareProcessor(activity, 77d, null, remote, "#tag", false, null,
                null, null, null, null, null, null, null, null, null, null, null);
        processor.onResume();
        return processor;
    }

    /** Runs the download service the processor started, as Android would. */
    Intent runService() {
        Intent intent = OpeProcessorTest.nextStarted(app, WebShareService.class);
        WebShareService service = Robolectric.buildService(WebShareService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void aRemoteResultIsDownloadedThenSentToTheApp() throws Exception {
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
        Uri remote = Uri.parse(Start.server.storeFile(image, "image/jpeg"));
        WebShareProcessor processor = processor(remote);

        processor.shareWith(targetItem());
        idle();
        assertNotNull("a progress dialog while downloading",
                activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        runService();

        Start.waitFor("the share intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(TARGET_PACKAGE, TARGET_ACTIVITY), sent.getComponent());
        assertEquals("image/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Utils.FILE_PROVIDER_AUTHORITY, stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(image, read(in));
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
        processor.onPause();
    }

    @Test
    public void aMissingRemoteResultEndsInAnErrorAndNothingIsSent() throws Exception {
        Uri remote = Uri.parse(Start.server.url("/files/missing.jpg"));
        WebShareProcessor processor = processor(remote);

        processor.shareWith(targetItem());
        idle();
        runService();

        // The processor takes the error event and closes its progress dialog.
        Start.waitFor("the error", () -> activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
        assertNull(EventBus.getDefault().getStickyEvent(WebShareErrorEvent.class));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        processor.onPause();
    }
}
