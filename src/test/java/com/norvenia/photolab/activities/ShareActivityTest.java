/*
 * Drives the share screen end to end under Robolectric. Each test writes a small JPEG result to
 * the cache and opens ShareActivityPortrait through ShareActivity.buildLaunchIntent. It then taps
 * items in the share strip, runs the DownloadToGallery or Share service that the tap started by
 * hand, and checks the files, notifications, intents and dialogs that follow. setUp clears statics
 * that outlive a test's application, registers a media store double under the "media" authority,
 * and installs a fake app that accepts ACTION_SEND of images. The helpers are meant to be used
 * after open(), which sets the activity and resultUri fields that the others read.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.ShareActivityPortrait;
import com.norvenia.photolab.adapters.groups.ShareBaseAdapter;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ConfigAlertDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareToInstagramDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.AppShareItem;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.services.Share;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The share screen as ResultActivity opens it: the preview, the share strip, saving to the
 * gallery and sharing to an app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {

    /**
     * Component of the fake receiving app that setUp installs; the sharing tests assert that the
     * sent intent names exactly this package and activity.
     */
    static final String TARGET_PACKAGE = "org.example.target";
    static final String TARGET_ACTIVITY = "org.example.target.SendActivity";

    /** The device's media store, as far as the scanner goes: scanning a file gives it a row. */
    public static class MediaStoreDouble extends ContentProvider {
        /**
         * Absolute paths in the order they were scanned. A path's 1-based position becomes the
         * last segment of the content URI that call returns, and openFile maps it back. It is
         * static so tests can inspect it, and setUp clears it so index 0 is always the current
         * test's first save.
         */
        static final List<String> scanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only the "scan_file" method is answered; any other method name gets null and records
            // nothing.
            if (!"scan_file".equals(method)) {
                return null;
            }
            scanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reverses the numbering used by call: segment "2" gives index 1, the second scanned
            // path, which is opened read-only so readers of the shared URI get the saved bytes.
            int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
            return ParcelFileDescriptor.open(new File(scanned.get(index)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG, matching what the saver and the renderer write.
            return "image/jpeg";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Query, insert, delete and update are not used by these tests; they return null or zero.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * The fields are set by open() and result() and read by the helpers and assertions; each test
     * gets a new instance, so nothing here carries over.
     */
    Application app;
    ActivityController<ShareActivityPortrait> controller;
    ShareActivity activity;
    Uri resultUri;

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched, so the next WorkManager lookup builds an
        // instance bound to this test's application rather than a previous one.
        resetWorkManager();
        // The share strip's last accepted tap is a static that outlives each test's application,
        // while the clock starts again at each test.
        ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0;
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // The gallery save needs mounted storage; the storage-failure test switches this to
        // removed later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreDouble.scanned.clear();
        // FileProvider keeps its roots in a static map; each test has its own data folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registering the double under the "media" authority routes the app's scan calls and URI
        // reads to MediaStoreDouble.
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        Robolectric.buildContentProvider(MediaStoreDouble.class).create(media);
        NewPhotoChooserActivityTest.createProviders(app);
        // An app on the device that takes shared images.
        installSendApp(app, TARGET_PACKAGE, TARGET_ACTIVITY);
    }

    /** WorkManager keeps its instance in statics that outlive each test's application. */
    public static void resetWorkManager() throws Exception {
        // Nulls both static instances, so the next getInstance call has to build a new one.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static void installSendApp(Application app, String packageName, String activityName) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activityName;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
    }

    @After
    public void tearDown() {
        // Settings is reached through a shared getter, so custom shares set by one test would
        // otherwise reach the next one.
        Settings.get(app).customShares = null;
        Start.closeScreens();
    }

    /** A processed result as the processing leaves it: a JPEG in the cache, one step. */
    ProcessingResultEvent result(double sessionId) throws Exception {
        // The name comes from the session id cut to a long: 4242.0 gives result_4242.jpg.
        File file = new File(app.getCacheDir(), "result_" + (long) sessionId + ".jpg");
        // A 64 by 48 image in one solid colour, rgb(200, 30, 30). Tests check these sizes on saved
        // and shared files, and foreignPixels measures distance from this colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 30, 30));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Kept so the preview test can compare it with the image the collage view shows.
        resultUri = Uri.fromFile(file);
        ArrayList<CompositionStep> steps = new ArrayList<>();
        // One composition step using the same template that open() passes to the screen.
        steps.add(new CompositionStep(template(), new ArrayList<>()));
        return new ProcessingResultEvent(sessionId, ProcessingResultEvent.Kind.IMAGE, resultUri,
                Uri.parse(Start.server.url("/files/result.jpg")), "result-1", steps, 1);
    }

    static TemplateModel template() {
        // The name "Night 2 x" is the one the custom share config lists under templates, so that
        // test's settings apply to this result.
        return new TemplateModel(7L, "Night", false, 1, null, false, false, null, "Night 2 x", 0,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null);
    }

    /** Opens the share screen as ResultActivity's share button does. */
    ShareActivity open() throws Exception {
        // The same session id names the result file and goes into the launch intent, so the screen
        // and the result agree.
        double sessionId = 4242d;
        Intent intent = ShareActivity.buildLaunchIntent(app, sessionId, template(), result(sessionId),
                null, null, null, false, null, "share", null, null, null);
        // The builder chooses the portrait subclass; asserting it ensures the controller below
        // builds the class the intent names.
        assertEquals(ShareActivityPortrait.class.getName(), intent.getComponent().getClassName());
        controller = Start.track(Robolectric.buildActivity(ShareActivityPortrait.class, intent).setup());
        activity = controller.get();
        // Runs work posted during setup, so the content and strip fragments are attached before
        // the tests look them up.
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task already due on the main looper; tasks delayed into the future stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShareListFragment shareList() {
        return (ShareListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.share_list);
    }

    /** Waits for the strip to list the target app and returns its view holder. */
    RecyclerView.ViewHolder targetHolder() throws Exception {
        return holderOf(TARGET_PACKAGE);
    }

    RecyclerView.ViewHolder holderOf(String packageName) throws Exception {
        ShareListFragment list = shareList();
        // The apps list is filled after the screen opens, so this waits until the adapter has at
        // least one item before searching it.
        Start.waitFor("the apps list", () -> list.appsAdapter.items != null && !list.appsAdapter.items.isEmpty());
        // If a package is listed more than once, the last match wins; -1 means not found and fails
        // the assert below.
        int index = -1;
        for (int i = 0; i < list.appsAdapter.items.size(); i++) {
            if (packageName.equals(list.appsAdapter.items.get(i).getPackageName())) {
                index = i;
            }
        }
        assertTrue(packageName + " is listed", index >= 0);
        // Adapter position 0 is the save item that the saving tests tap, so app item i sits at
        // position i + 1.
        return holderAt(list.recyclerView, index + 1);
    }

    static RecyclerView.ViewHolder holderAt(RecyclerView recyclerView, int position) {
        idle();
        // The strip only binds holders after measure and layout; a 2000-pixel-wide strip keeps the
        // wanted item on screen, so findViewHolderForAdapterPosition does not return null.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 2000, 300);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("holder at " + position, holder);
        // Guards against a holder found for a stale position.
        assertEquals(position, holder.getAdapterPosition());
        return holder;
    }

    /**
     * Taps a share item as a user does, a moment after the last accepted tap: the strip drops a tap
     * within 1 s of the last one by the clock, which background sleeps (the analytics flush) move
     * forward at any time.
     */
    static void tap(View item) {
        // Time left in the one-second window after the last accepted tap. For example,
        // lastClickTime 5000 and uptime 5400 give a wait of 600, and idling the looper for 600 ms
        // moves the clock past the window. A wait of zero or less taps at once.
        long wait = ShareBaseAdapter.ShareItemViewHolder.lastClickTime + 1000 - SystemClock.uptimeMillis();
        if (wait > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(wait));
        }
        item.performClick();
    }

    static boolean isJpeg(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // JPEG data starts with the bytes 0xFF 0xD8; the second byte is read only if the first
            // matched.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    @Test
    public void theShareScreenShowsTheResultWithItsWatermarkAndTheApps() throws Exception {
        open();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.share_content);
        assertTrue(content instanceof ShareFragment);
        ShareFragment share = (ShareFragment) content;
        assertEquals(resultUri, share.collageView.getImageUri());
        assertNotNull("the watermark shares get", share.collageView.getWatermarkSticker());
        // The preview decodes the image after the screen opens, so the drawable is awaited rather
        // than asserted at once.
        Start.waitFor("the result image", () -> share.collageView.getDrawable() != null);

        RecyclerView.ViewHolder holder = targetHolder();
        // Subtracts one to map the holder's adapter position back to the app list index, skipping
        // the save item.
        AppShareItem item = shareList().appsAdapter.getItem(holder.getAdapterPosition() - 1);
        assertEquals(TARGET_ACTIVITY, item.getClassName());
    }

    @Test
    public void savingFromTheStripWritesAJpegToPicturesWithItsNotification() throws Exception {
        // With the permission already granted, the save tap starts the service directly instead of
        // asking first, as the storage-failure test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        tap(holderAt(shareList().recyclerView, 0).itemView);

        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent and calls onStartCommand itself.
        Intent intent = OpeProcessorTest.nextStarted(app, DownloadToGallery.class);
        DownloadToGallery service = Robolectric.buildService(DownloadToGallery.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Start.waitFor("the downloaded notification", () -> {
            // The notification posted under this id must exist and carry the downloaded title
            // before the file checks run.
            Notification n = shadowOf(nm).getNotification(1954869360);
            return n != null && app.getString(R.string.downloaded_title).equals(shadowOf(n).getContentTitle());
        });
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");
        File[] files = folder.listFiles();
        // Exactly one file: a single save writes one JPEG of the source's 64 by 48 size, and that
        // path is the first one sent to the media store double.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        assertTrue(isJpeg(files[0]));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
        assertEquals(files[0].getAbsolutePath(), new File(MediaStoreDouble.scanned.get(0)).getAbsolutePath());
        // Toasts were on, so no done event is left for the screen.
        assertNull(EventBus.getDefault().getStickyEvent(DownloadDoneEvent.class));
    }

    @Test
    public void theRenderSharedToAnAppIsSavedAgainAfterItsFirstSave() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        shareTo(TARGET_PACKAGE);
        // the strip drops a tap within a second of the last one by the wall clock
        java.util.function.BooleanSupplier tapsAgain = () -> System.currentTimeMillis() > ShareBaseAdapter.ShareItemViewHolder.lastClickTime + 1000;
        // The tap below would be dropped inside the window, so the test waits for the wall clock
        // to pass it.
        Start.waitFor("the strip to take taps again", tapsAgain);
        tap(holderAt(shareList().recyclerView, 0).itemView);
        Intent intent = OpeProcessorTest.nextStarted(app, DownloadToGallery.class);
        DownloadToGallery service = Robolectric.buildService(DownloadToGallery.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // The second tap must come after the first save has been scanned, its executor is idle and
        // the tap window has passed; otherwise the tap is dropped or the two saves overlap.
        Start.waitFor("the first save to end", () -> MediaStoreDouble.scanned.size() == 1
                && service.executor.getActiveCount() == 0 && tapsAgain.getAsBoolean());

        tap(holderAt(shareList().recyclerView, 0).itemView);
        // A second start id for the same service instance, as the system would give a second
        // command.
        service.onStartCommand(OpeProcessorTest.nextStarted(app, DownloadToGallery.class), 0, 2);
        Start.waitFor("the second save", () -> MediaStoreDouble.scanned.size() == 2);
        // The second save writes its own file next to the first instead of reusing it.
        assertEquals(2, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist").list().length);
    }

    @Test
    public void sharingToAnAppRendersTheFileThenSendsItsContentUri() throws Exception {
        open();
        tap(targetHolder().itemView);
        idle();

        Intent intent = OpeProcessorTest.nextStarted(app, Share.class);
        // Sharing first starts the Share service render; until that render runs, no activity has
        // been started.
        assertNull("nothing is sent before the render", shadowOf(activity).peekNextStartedActivity());
        Share service = Robolectric.buildService(Share.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);

        Start.waitFor("the share intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName(TARGET_PACKAGE, TARGET_ACTIVITY), sent.getComponent());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The app is handed a content URI rather than a file URI; reading it back through the
        // resolver gives the 64 by 48 image.
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(64, shared.getWidth());
            assertEquals(48, shared.getHeight());
        }
    }

    /** Shares to the app of the package and runs the render that it starts; returns the render. */
    File shareTo(String packageName) throws Exception {
        // Taps the package's strip item, runs the render the tap started, and waits until the
        // sticky ShareEvent is gone and the progress dialog has closed.
        tap(holderOf(packageName).itemView);
        Intent intent = OpeProcessorTest.nextStarted(app, Share.class);
        Share service = Robolectric.buildService(Share.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        Start.waitFor("the render", () -> EventBus.getDefault().getStickyEvent(com.norvenia.photolab.events.ShareEvent.class) == null
                && activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);
        // Each test has its own data folders, so the render directory holds only this render, and
        // the assert checks for exactly one file.
        File dir = new File(app.getExternalCacheDir(), Share.CACHE_DIR_NAME);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** Pixels of the rendered file that are far from the result's own colour. */
    static int foreignPixels(File file) {
        // Counts pixels whose summed channel distance from (200, 30, 30) exceeds 60. For example,
        // (210, 40, 20) scores 30 and is not counted, while white scores 55 + 225 + 225 = 505 and
        // is counted. Small JPEG noise stays under the limit, so any count above zero means
        // something else was drawn.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - 200) + Math.abs(Color.green(c) - 30) + Math.abs(Color.blue(c) - 30) > 60) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void instagramGetsTheWatermarkedRenderThroughTheHashtagDialog() throws Exception {
        // Installs a send target under INSTAGRAM_PACKAGE so the strip lists it for shareTo to tap.
        installSendApp(app, ShareHelper.INSTAGRAM_PACKAGE, "com.instagram.share.AddToFeedActivity");
        open();
        File rendered = shareTo(ShareHelper.INSTAGRAM_PACKAGE);
        assertTrue("the watermark is drawn", foreignPixels(rendered) > 0);

        ShareToInstagramDialogFragment dialog = (ShareToInstagramDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(ShareToInstagramDialogFragment.TAG);
        assertNotNull("the hashtag dialog", dialog);
        // The render is done, but nothing is sent until the dialog is answered.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // Falls back to the dialog window's decor view when the fragment has no content view of
        // its own.
        View view = dialog.getView() != null ? dialog.getView() : dialog.getDialog().getWindow().getDecorView();
        view.findViewById(android.R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the tag from Settings.getShareIgTag on the clipboard.
        assertEquals(Settings.getShareIgTag(app), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The positive button sends the render to the INSTAGRAM_PACKAGE app.
        view.findViewById(android.R.id.button1).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareHelper.INSTAGRAM_PACKAGE, sent.getComponent().getPackageName());
        try (InputStream in = app.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(64, BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void aDirectShareTargetGetsTheRenderWithoutWatermark() throws Exception {
        installSendApp(app, ShareHelper.INSTAGRAM_PACKAGE, "com.instagram.share.AddToFeedActivity");
        installSendApp(app, ShareHelper.FACEBOOK_PACKAGE, "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        open();
        // With both packages installed, sharing to FACEBOOK_PACKAGE renders no pixels far from the
        // result colour, so no watermark is drawn.
        File rendered = shareTo(ShareHelper.FACEBOOK_PACKAGE);
        assertEquals("no watermark", 0, foreignPixels(rendered));

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The target may be set either as the intent's package or as its component, so both are
        // accepted.
        assertEquals(ShareHelper.FACEBOOK_PACKAGE, sent.getPackage() != null ? sent.getPackage() : sent.getComponent().getPackageName());
        // The same tag travels as the text extra instead of through a dialog.
        assertEquals(Settings.getShareIgTag(app), sent.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = app.getContentResolver().openInputStream((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The rendered file is still unmarked while the sent URI is open, and the URI yields
            // the full 48-pixel height.
            assertEquals(0, foreignPixels(rendered));
            assertEquals(48, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    @Test
    public void savingAsksForStorageFirstAndFailsWithoutStorage() throws Exception {
        open();
        // Without the storage permission, the save tap starts no service and asks for the
        // permission instead, using request code 31.
        tap(holderAt(shareList().recyclerView, 0).itemView);
        Intent request = nextStartedServiceOrNull(DownloadToGallery.class);
        assertNull("nothing is saved before the permission", request);
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant goes through, but storage is unmounted before the result is delivered with the
        // same request code, so the save starts and then finds no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onRequestPermissionsResult(31, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent intent = OpeProcessorTest.nextStarted(app, DownloadToGallery.class);
        DownloadToGallery service = Robolectric.buildService(DownloadToGallery.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);

        // The service stops itself without posting the downloaded notification and without leaving
        // any file in the Pictures folder.
        Start.waitFor("the service to give up", () -> shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1954869360));
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CreepyArtist");
        assertTrue(!folder.exists() || folder.list().length == 0);
    }

    Intent nextStartedServiceOrNull(Class<?> cls) {
        Intent intent;
        // Drains started services in order until one of the class is found; intents skipped on the
        // way are consumed. Returns null when none match.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aCustomShareAlertsOncePromotesInstagramAndSavesOnItsOwn() throws Exception {
        installSendApp(app, ShareHelper.INSTAGRAM_PACKAGE, "com.instagram.share.AddToFeedActivity");
        // Gives the same activity a launcher filter as well as the send filter installed above.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(ShareHelper.INSTAGRAM_PACKAGE, "com.instagram.share.AddToFeedActivity"), launcher);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The config's share settings for this template.
        Settings.get(app).customShares = new com.google.gson.Gson().fromJson("[{\"templates\": [\"Night 2 x\"],"
                + " \"save_on_share\": true, \"ig_promote\": true, \"ig_tag\": \"#night\","
                + " \"share_alert\": {\"title\": {\"en\": \"Night\"}, \"button_ok\": {\"en\": \"OK\"}}}]",
                Settings.CustomShare[].class);
        open();

        // The alert from the config is on screen as soon as the screen opens.
        assertNotNull("the alert", activity.getSupportFragmentManager().findFragmentByTag(ConfigAlertDialogFragment.TAG));
        Start.waitFor("the apps list", () -> !shareList().appsAdapter.items.isEmpty());
        // With promotion on, that package is left out of the strip in favour of its own button.
        for (AppShareItem item : shareList().appsAdapter.items) {
            assertTrue("Instagram has its own button", !ShareHelper.INSTAGRAM_PACKAGE.equals(item.getPackageName()));
        }

        // The save that the custom share asks for, without a toast: the screen learns the file.
        Intent save = OpeProcessorTest.nextStarted(app, DownloadToGallery.class);
        // The save starts by itself and is marked with auto_download, so the screen records the
        // saved path in mDownloadedFilePath instead of relying on the user.
        assertTrue(save.getBooleanExtra("auto_download", false));
        DownloadToGallery saver = Robolectric.buildService(DownloadToGallery.class, save).create().get();
        saver.onStartCommand(save, 0, 1);
        Start.waitFor("the saved file", () -> activity.mDownloadedFilePath != null);
        assertTrue(isJpeg(new File(activity.mDownloadedFilePath)));

        // Taps closer than a moment after the last one (or the clock's start) are ignored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        View promo = activity.findViewById(R.id.share_to_ig);
        assertEquals(View.VISIBLE, promo.getVisibility());
        // The promo button starts a render through the Share service, like a strip tap.
        promo.performClick();
        Intent render = OpeProcessorTest.nextStarted(app, Share.class);
        Robolectric.buildService(Share.class, render).create().get().onStartCommand(render, 0, 1);
        Start.waitFor("the hashtag dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(ShareToInstagramDialogFragment.TAG) != null);
        ShareToInstagramDialogFragment dialog = (ShareToInstagramDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(ShareToInstagramDialogFragment.TAG);
        // The dialog takes its hashtag from the config's ig_tag and is set to show the chooser.
        assertEquals("#night", dialog.hashtag);
        assertTrue(dialog.showChooser);
    }
}
