/*
 * Runs the remove-my-photos flow end to end: a drawer item opens the confirmation dialog, and
 * confirming hides the item and starts DumpUserPhotosWorker. The test then polls until the
 * fragment's status reaches 3. It seeds RecentImageSource with two images: one remote copy is a
 * file stored on the stub server, the other a URL the server never had. It then checks that both
 * remote links are cleared, the stored file is gone and the local entries remain. The fresh
 * WorkManager and the network capabilities are set up before launch so the work can run. finish
 * stops and destroys the screen, clears sticky bus events and drops the WorkManager delegate.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.workers.DumpUserPhotosWorker;
import com.norvenia.stickers.models.Size;
import com.norvenia.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Removing the user's photos from the drawer: the dialog, then DumpUserPhotosWorker, which asks
 * the server to remove each uploaded copy.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveUserPhotosDialogFragmentTest {

    /**
     * Kept so finish can tear the screen down even if the test fails midway; it stays null if the
     * test never reached the launch.
     */
    private ActivityController<?> controller;

    @After
    public void finish() {
        if (controller != null) {
            // Pause and stop apply only to a started screen; a screen below STARTED goes straight
            // to destroy.
            if (((MainActivity) controller.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        // Sticky events posted during the test would otherwise reach subscribers in later tests.
        EventBus.getDefault().removeAllStickyEvents();
        // Clearing the delegate lets the next test build its own WorkManager.
        WorkManagerImpl.setDelegate(null);
    }

    /** A fresh process: WorkManager starts over with this test's application. */
    private static void freshWorkManager(Context context) {
        // Builds a WorkManager from the application's own Configuration.Provider and installs it
        // as the delegate, so getInstance returns it instead of one kept from an earlier test. The
        // cast fails if the application does not implement Configuration.Provider.
        Context app = context.getApplicationContext();
        androidx.work.Configuration configuration = ((androidx.work.Configuration.Provider) app).getWorkManagerConfiguration();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDrawerItemAsksThenTheServerRemovesThePhotos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = Start.pointAtServer(context);
        freshWorkManager(context);
        // Online with validated internet, which WorkManager's network constraint asks for.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        String uploaded = server.storeFile(new byte[]{1, 2, 3}, "image/jpeg");
        // A server URL for a file that was never stored, so the server finds nothing to remove;
        // the worker must still clear this link.
        String gone = server.url("/files/none.jpg");
        RecentImageSource recent = RecentImageSource.getInstance(context);
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        // Each image gets a cached local entry and a remote copy; only the first image's remote
        // copy is a real upload.
        recent.putCached(first, null, new Size(10, 10), null);
        recent.putRemote(first, new SizedImageUri(Uri.parse(uploaded), new Size(10, 10)));
        recent.putCached(second, null, new Size(10, 10), null);
        recent.putRemote(second, new SizedImageUri(Uri.parse(gone), new Size(10, 10)));

        controller = Start.launch();
        MainActivity activity = (MainActivity) controller.get();
        MenuItem item = activity.navigationView.getMenu().findItem(R.id.remove_user_photo);
        assertTrue(item.isVisible());
        assertEquals("Remove my photos", item.getTitle().toString());

        // Selecting the item as the drawer would shows the dialog; idle commits the dialog
        // fragment so it can be found by its tag.
        activity.onNavigationItemSelected(item);
        idle();
        RemoveUserPhotosDialogFragment fragment = (RemoveUserPhotosDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(RemoveUserPhotosDialogFragment.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("All photos you uploaded for processing will be removed from our servers.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse("asked once, the item goes", item.isVisible());
        // show returns false once the user has been asked, so the dialog cannot open a second
        // time.
        assertFalse(RemoveUserPhotosDialogFragment.show(activity));

        // The worker runs on WorkManager's background executor, so the test sleeps and idles the
        // main looper for up to 15 seconds until the status reaches 3.
        long deadline = System.currentTimeMillis() + 15000;
        while (RemoveUserPhotosDialogFragment.getStatus(context) != 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
        }
        // The failure message lists the unique work's infos, to show the worker's state if it
        // never finished.
        assertEquals("work: " + WorkManager.getInstance(context).getWorkInfosForUniqueWork(DumpUserPhotosWorker.WORK_NAME).get(),
                3, RemoveUserPhotosDialogFragment.getStatus(context));
        assertNull("the server no longer has the photo", server.getFile(uploaded));
        assertNull(recent.getRemote(first));
        assertNull(recent.getRemote(second));
        assertNotNull("the photo stays in the recent list", recent.getSource(first));
    }
}
