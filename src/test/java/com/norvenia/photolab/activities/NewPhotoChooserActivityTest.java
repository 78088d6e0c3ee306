/*
 * Tests the template photo chooser against a fake media store. Gallery is a content provider
 * registered under the MediaStore authority. It serves JPEGs that the tests write, newest first,
 * with media ids that move on with each test. setUp points the app at the test server, creates the
 * manifest's providers, installs a fresh Gallery and grants storage permission. open() then waits
 * until the gallery page has loaded every photo and lays the window out so its rows are bound. The
 * helpers tap rows by adapter position and check what follows: the crop screen and upload service
 * started, limits and tutorials, recents backed by earlier uploads, and results returned straight
 * to the caller.
 */
package com.norvenia.photolab.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.activities.ResultActivityTest.BLUE;
import static com.norvenia.photolab.activities.ResultActivityTest.ORANGE;
import static com.norvenia.photolab.activities.ResultActivityTest.invert;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.PhotoMultiListFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessorTest;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stubserver.ConfigBackend;
import com.norvenia.stickers.models.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The template photo chooser, opened as the feed opens it, on photos in the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoChooserActivityTest {

    /** The device's gallery: the photos a test put there, newest first, served as JPEG files. */
    public static class Gallery extends ContentProvider {
        /**
         * Index i holds the file behind media id firstId + i. sizes is kept in step, so each entry
         * is the width and height of the photo at the same index.
         */
        static final List<File> photos = new ArrayList<>();
        static final List<int[]> sizes = new ArrayList<>();
        /** Media ids differ between tests, as the recent table outlives a test's application. */
        static long firstId = 1;

        /** Writes a JPEG of the given size and colour and gives it a row in the media store. */
        public static Uri add(int width, int height, int color) throws Exception {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            // File names come from the current count, so every photo of a test gets a new file:
            // photo0.jpg, photo1.jpg and so on.
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo" + photos.size() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(file);
            sizes.add(new int[]{width, height});
            // The new photo's id is firstId plus its index. With firstId 1, the third photo added
            // gets id 3.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, firstId + photos.size() - 1);
        }

        public static void install() {
            // Moves firstId past every id the last test used, plus a margin of 100. The lists are
            // cleared only after that, since photos.size() still holds the last test's count. With
            // firstId 1 and three photos, the next test starts at id 104.
            firstId += photos.size() + 100;
            photos.clear();
            sizes.clear();
            ProviderInfo media = new ProviderInfo();
            media.authority = MediaStore.AUTHORITY;
            // Registers the provider under MediaStore.AUTHORITY, so the app's media queries and
            // file opens reach this class.
            Robolectric.buildContentProvider(Gallery.class).create(media);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // a photo's own uri asks for its row alone
            long only = uri.getPathSegments().size() == 4 ? ContentUris.parseId(uri) : -1;
            // Ids are walked from highest to lowest, so the last photo added is row 0, newest
            // first.
            for (long id = firstId + photos.size() - 1; id >= firstId; id--) {
                if (only >= 0 && id != only) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String column = projection[i];
                    // Each requested column gets its value from the photo's index, id - firstId.
                    // DATE_ADDED is 1000 + id, so newer photos also have later dates. Columns not
                    // listed here come back as null.
                    row[i] = MediaStore.Images.ImageColumns._ID.equals(column) ? (Object) (long) id
                            : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME.equals(column) ? "Camera"
                            : MediaStore.Images.ImageColumns.DATE_ADDED.equals(column) ? (Object) (1000L + id)
                            : MediaStore.Images.ImageColumns.DATA.equals(column) ? photos.get((int) (id - firstId)).getPath()
                            : MediaStore.Images.ImageColumns.MIME_TYPE.equals(column) ? "image/jpeg"
                            : MediaStore.Images.ImageColumns.WIDTH.equals(column) ? (Object) sizes.get((int) (id - firstId))[0]
                            : MediaStore.Images.ImageColumns.HEIGHT.equals(column) ? (Object) sizes.get((int) (id - firstId))[1]
                            : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ids below firstId or past the last photo, such as ids left from an earlier test,
            // fail as FileNotFoundException instead of indexing out of range.
            long index = ContentUris.parseId(uri) - firstId;
            if (index < 0 || index >= photos.size()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Files are handed out read-only, which is all a picker needs.
            return ParcelFileDescriptor.open(photos.get((int) index), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static TemplateModel template(long id, int maxPhotos) {
        // Only the id and the photo limit vary between tests. The other constructor arguments are
        // fixed.
        return new TemplateModel(id, "Two faces", false, maxPhotos, null, false, false, null, "two_faces", 0,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null);
    }

    /** Waits for work on background threads (gallery queries, uploads) while the main looper runs. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Start.waitFor polls done under the label "background work".
        Start.waitFor("background work", done);
    }

    /** Lays the window out at a phone's size, so lists bind their rows. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying the decor out at 1080×1920 gives RecyclerViews a height, so they
        // bind rows. The idle runs layout-triggered posts, and the draw into an offscreen bitmap
        // runs anything that waits for a frame.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        decor.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /** Creates the manifest's content providers, as Android does when it starts the process. */
    public static void createProviders(Application app) throws Exception {
        // The package's provider list comes from the package manager with GET_PROVIDERS. Each
        // provider class is loaded by name and created with its own ProviderInfo, so it gets the
        // authority the manifest gives it.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(cls).create(provider);
        }
    }

    private Application app;

    /** Glide's decoding threads end with the test, so none reaches into the next one. */
    @After
    public void stopGlide() {
        com.bumptech.glide.Glide.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the server address is set before any client is built, and the
        // providers and the Gallery exist before the chooser queries media.
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        createProviders(app);
        Gallery.install();
        // Both storage permissions are granted so the chooser can read the gallery instead of
        // asking for access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's clock starts near 0, which reads as a tap just made.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
    }

    private NewPhotoChooserActivity open(Intent intent) throws InterruptedException {
        ActivityController<NewPhotoChooserActivityPortrait> controller =
                Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class, intent).setup();
        NewPhotoChooserActivity activity = controller.get();
        // A lazy start (the feed's) builds the gallery when the enter transition ends, or after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The gallery page exists only once the pager has built it, and its adapters fill from a
        // background query. The wait holds until the image section shows every photo the test
        // added.
        waitFor(() -> gallery(activity) != null && gallery(activity).recyclerView.getAdapter() != null
                && gallery(activity).imageAdapter.getItemCount() == Gallery.photos.size());
        layout(activity);
        return activity;
    }

    private static PhotoChooserImageFragment gallery(NewPhotoChooserActivity activity) {
        PhotoChooserPagerFragment pager = activity.getPagerFragment();
        // The gallery is the pager's first page. This returns null while no pager exists, which
        // open() polls through.
        return pager == null ? null : (PhotoChooserImageFragment) pager.findPage(0);
    }

    /** Taps the gallery's photo at a position of the image section. */
    private static void tapPhoto(PhotoChooserImageFragment page, int index) {
        // The image section sits at the end of the root adapter, after any sections above it. With
        // 5 root items and 3 images, index 0 is root position 2.
        int position = page.rootAdapter.getItemCount() - page.imageAdapter.getItemCount() + index;
        RecyclerView list = page.recyclerView;
        // Scrolling alone does not bind the row. The layout that follows binds it, so the view
        // holder can be found.
        list.scrollToPosition(position);
        layout((Activity) list.getContext());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        holder.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFeedItemOpensTheChooserAndTwoPickedPhotosGoToCropAndUpload() throws Exception {
        // Adding in this order makes the green 300×300 photo the newest, gallery index 0, and the
        // red 640×480 photo index 2.
        Uri third = Gallery.add(640, 480, Color.RED);
        Gallery.add(480, 640, Color.BLUE);
        Uri first = Gallery.add(300, 300, Color.GREEN);
        TemplateModel template = template(41, 2);

        // The lazy intent delays building the gallery, which open() covers by idling 3 s first.
        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createLazyIntent(app, template, 3, false));
        PhotoChooserImageFragment page = gallery(activity);
        assertEquals(3, page.imageAdapter.getItemCount());

        tapPhoto(page, 0);
        tapPhoto(page, 2);
        PhotoMultiListFragment strip = activity.getPagerFragment().getMultiListFragment();
        assertEquals(2, strip.adapter.selectedCount);
        // Two picks meet the template's limit of 2, so the pager reports it is ready to move on.
        assertTrue(activity.getPagerFragment().isReady());

        strip.nextFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropNRotateActivityPortrait.class.getName(), crop.getComponent().getClassName());
        assertEquals(2, crop.getIntExtra("count", 0));
        CropNRotateModel[] models = Utils.getParcelableArray(crop.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        // Models follow the order of picking, not the gallery's order: first (index 0), then third
        // (index 2).
        assertEquals(first, models[0].uriPair.source.uri);
        assertEquals(third, models[1].uriPair.source.uri);
        // the gallery's sizes go along, so crop can fit the template's shape from the first pick
        assertEquals(new Size(300, 300), models[0].uriPair.source.size);
        assertEquals(new Size(640, 480), models[1].uriPair.source.size);

        // Picking also starts CacheAndUpload, with one image per pick.
        Intent upload = OpeProcessorTest.nextStarted(app, CacheAndUpload.class);
        assertEquals(CacheAndUpload.class.getName(), upload.getComponent().getClassName());
        // The extras hold the app's Parcelable types, so they need the app's class loader before
        // they can be unparcelled.
        upload.setExtrasClassLoader(app.getClassLoader());
        assertEquals(2, upload.getParcelableArrayListExtra(CacheAndUpload.EXTRA_IMAGES).size());
    }

    @Test
    public void theServersTwoPhotoTemplateShowsItsPreviewAndRefusesAThirdPhotoWithAMessage() throws Exception {
        Gallery.add(64, 64, Color.RED);
        Gallery.add(64, 64, Color.BLUE);
        Gallery.add(64, 64, Color.GREEN);
        // The template comes from the test server's configuration, with its server-made preview,
        // rather than from template(). Its limit is two photos.
        TemplateModel template = ResultActivityTest.synced(app, ConfigBackend.TWO_PHOTOS);
        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createLazyIntent(app, template, 1, false));
        PhotoChooserImageFragment page = gallery(activity);

        // the preview the server made: its sample, inverted
        ImageView preview = activity.findViewById(R.id.preview_large);
        waitFor(() -> preview.getDrawable() != null);
        assertTrue(preview.isShown());
        // The preview must draw the server sample's two colours inverted.
        ConstructorActivityTest.assertDraws(invert(ORANGE), invert(BLUE), preview);

        tapPhoto(page, 0);
        tapPhoto(page, 1);
        tapPhoto(page, 2);

        PhotoMultiListFragment strip = activity.getPagerFragment().getMultiListFragment();
        assertEquals(2, strip.adapter.selectedCount);
        // A third tap is refused: the count stays at 2, a limit toast time is recorded, and
        // nothing is started. The check for a time above 0 is meaningful because setUp moved the
        // clock 10 s past its start.
        assertTrue(strip.lastMaxToastTime > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
    @Test
    public void theStarTutorialShowsOnceOnSomeoneElsesComposition() throws Exception {
        com.norvenia.photolab.client.CompositionAPI.Doc doc = new com.norvenia.photolab.client.CompositionAPI.Doc();
        doc.id = 5;
        // The composition is built from a Doc whose description is "#stars", and both chooser
        // launches below open it.
        doc.description = "#stars";
        com.norvenia.photolab.models.CompositionModel composition =
                new com.norvenia.photolab.models.CompositionModel(app, doc, "best");

        NewPhotoChooserActivity first = Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class,
                NewPhotoChooserActivity.createIntent(app, composition)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s the first launch shows the star tutorial and records it as shown in the app's
        // storage.
        assertNotNull(first.mStarTutorialPopup);
        assertTrue(first.mStarTutorialPopup.isShowing());
        assertTrue(Utils.isTutorialShown(app, "photo_chooser_star_tutorial"));
        first.mStarTutorialPopup.getContentView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the popup's content dismisses it and clears the field.
        assertNull(first.mStarTutorialPopup);

        NewPhotoChooserActivity second = Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class,
                NewPhotoChooserActivity.createIntent(app, composition)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The shown flag persists between launches, so the second chooser on the same composition
        // shows no tutorial.
        assertNull(second.mStarTutorialPopup);
    }

    @Test
    public void theMultiMoveTutorialOpensFromTheStripsHelpAndGivesItBack() throws Exception {
        Gallery.add(64, 64, Color.RED);
        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createIntent(app, template(48, 2)));
        PhotoMultiListFragment strip = activity.getPagerFragment().getMultiListFragment();

        strip.helpControl.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(strip.helpPopup);
        assertTrue(strip.helpPopup.isShowing());
        // Opening the help records the multi-move tutorial as shown.
        assertTrue(Utils.isTutorialShown(app, "photo_chooser_multi_move_tutorial"));

        // (a tap hides it with a circular reveal, which Robolectric's software drawing doesn't run)
        strip.helpPopup.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once dismissed, the popup field is cleared and the help control is visible again, ready
        // to open the help once more.
        assertNull(strip.helpPopup);
        assertEquals(View.VISIBLE, strip.helpControl.getVisibility());
    }
    /** Uploads a photo as a pick does, so the recent table holds it with its server copy. */
    private com.norvenia.photolab.models.SizedImageUri uploadedBefore(Uri photo) throws Exception {
        // startUpload only records a start request. The service is then built from that recorded
        // intent and given one start command, so the upload runs inside the test.
        CacheAndUpload.startUpload(app, 1.0, java.util.Collections.singletonList(
                new com.norvenia.photolab.models.ImageUriPair(photo, null, null, null)), false, null, null);
        CacheAndUpload service = Robolectric.buildService(CacheAndUpload.class,
                OpeProcessorTest.nextStarted(app, CacheAndUpload.class)).create().startCommand(0, 1).get();
        // Blocks until the service has results and returns the one for this photo, holding its
        // server copy.
        return service.waitForResults(10000).get(photo);
    }

    /** Where the gallery page's recent section lists a photo (the recent table outlives a test), or -1. */
    private static int recentIndex(PhotoChooserImageFragment page, Uri photo) {
        com.norvenia.photolab.adapters.groups.RecentBaseAdapter recents =
                (com.norvenia.photolab.adapters.groups.RecentBaseAdapter) page.contentAdapter;
        for (int i = 0; i < recents.getItemCount(); i++) {
            if (photo.toString().equals(recents.getItem(i).sourceUri)) {
                return i;
            }
        }
        return -1;
    }

    /** The recent section's row of a photo, bound and with its thumbnail loaded. */
    private static RecyclerView.ViewHolder recentRow(PhotoChooserImageFragment page, Uri photo) throws InterruptedException {
        int index = recentIndex(page, photo);
        // The recent section begins at the first root position whose adapter is contentAdapter.
        // The photo's global position is that start plus its index in the section: a section
        // starting at 1 with index 2 gives position 3.
        for (int position = 0; position < page.rootAdapter.getItemCount(); position++) {
            if (page.rootAdapter.getPositionInfo(position).adapter == page.contentAdapter) {
                int global = position + index;
                page.recyclerView.scrollToPosition(global);
                layout((Activity) page.recyclerView.getContext());
                // Rows of the recent section fill in asynchronously, so the wait holds until the
                // adapter has data for the index before the view holder is taken.
                waitFor(() -> page.contentAdapter.isValidPosition(index));
                return page.recyclerView.findViewHolderForAdapterPosition(global);
            }
        }
        // Only reached when the root adapter has no recent section at all.
        throw new AssertionError("no recent section");
    }

    @Test
    public void aRecentPhotoOpensWithTheCopyTheServerAlreadyHas() throws Exception {
        Uri photo = Gallery.add(60, 40, Color.CYAN);
        Gallery.add(40, 60, Color.BLACK);
        // Uploading first puts the photo in the recent table with a remote copy, which the chooser
        // should reuse.
        com.norvenia.photolab.models.SizedImageUri remote = uploadedBefore(photo);

        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createIntent(app, template(49, 1)));
        PhotoChooserImageFragment page = gallery(activity);
        waitFor(() -> recentIndex(page, photo) >= 0);
        recentRow(page, photo).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropNRotateActivityPortrait.class.getName(), crop.getComponent().getClassName());
        CropNRotateModel model = Utils.getParcelableArray(crop.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class)[0];
        assertEquals(photo, model.uriPair.source.uri);
        // The crop model carries the remote uri from the earlier upload and a cache copy, so the
        // photo need not be uploaded again.
        assertEquals(remote.uri, model.uriPair.remote.uri);
        assertNotNull(model.uriPair.cache);
    }

    @Test
    public void aLongPressedRecentIsRemovedByTheSelectionsDelete() throws Exception {
        Uri kept = Gallery.add(30, 30, Color.RED);
        Uri removed = Gallery.add(30, 30, Color.BLUE);
        uploadedBefore(kept);
        uploadedBefore(removed);

        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createIntent(app, template(50, 1)));
        PhotoChooserImageFragment page = gallery(activity);
        waitFor(() -> recentIndex(page, removed) >= 0 && recentIndex(page, kept) >= 0);
        // A long press starts selection mode in the pager with the one recent selected.
        recentRow(page, removed).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoChooserPagerFragment pager = activity.getPagerFragment();
        assertNotNull(pager.actionMode);
        assertEquals(1, page.getSelectedCount());

        // Deletion runs off the main thread. The wait holds until the row is gone from both the
        // recent table and the page, and the other recent must survive.
        pager.deleteSelected(pager.actionModeOwner);
        com.norvenia.photolab.db.RecentImageSource recent = com.norvenia.photolab.db.RecentImageSource.getInstance(app);
        waitFor(() -> recent.getCachedUri(removed) == null && recentIndex(page, removed) < 0);
        assertNotNull(recent.getCachedUri(kept));
        assertTrue(recentIndex(page, kept) >= 0);
    }
    @Test
    public void photosThatAreAlreadyResultsGoBackToTheCallerWithoutCrop() throws Exception {
        Uri one = Gallery.add(32, 32, Color.RED);
        Uri two = Gallery.add(32, 32, Color.BLUE);
        // Both models are passed in the intent under CropNRotateModel.TAG, and the chooser starts
        // with them already picked.
        CropNRotateModel[] results = {
                new CropNRotateModel(new com.norvenia.photolab.models.ImageUriPair(one, null, null, null),
                        new com.norvenia.photolab.models.CropNRotateBase(), true, false),
                new CropNRotateModel(new com.norvenia.photolab.models.ImageUriPair(two, null, null, null),
                        new com.norvenia.photolab.models.CropNRotateBase(), true, false)};
        NewPhotoChooserActivity activity = open(NewPhotoChooserActivity.createIntent(app, template(51, 2))
                .putExtra(CropNRotateModel.TAG, results));
        PhotoMultiListFragment strip = activity.getPagerFragment().getMultiListFragment();
        assertEquals(2, strip.adapter.selectedCount);

        strip.nextFab.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Next with ready-made results finishes the chooser with RESULT_OK. The models come back
        // in the order given and no crop screen is started.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CropNRotateModel[] back = Utils.getParcelableArray(shadowOf(activity).getResultIntent().getExtras(),
                CropNRotateModel.TAG, CropNRotateModel[].class);
        assertEquals(one, back[0].uriPair.source.uri);
        assertEquals(two, back[1].uriPair.source.uri);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
