/*
 * Exercises the gallery face search. A MediaStore provider serves PNG files the test writes, with
 * ids in the order they were added. runScan enqueues FaceFinderService work for a count of images
 * and polls WorkManager until it finishes; FacesSource then holds each scanned image's result.
 * setUp clears the static WorkManager and FacesSource instances through reflection before
 * recreating the providers, so each test starts with a fresh queue and table. Tests draw portraits
 * with or without eyes and a landscape, then check the chooser's faces tab, the order and
 * resumption of scans, unreadable files, and the crop-aware check on a single photo.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivityTest;
import com.norvenia.photolab.adapters.groups.PhotoChooserImageAdapter;
import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.TemplateModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The face search over the gallery: FaceFinderService's work scans the gallery's images with
 * FaceFinder, stores the results through FacesSource, and the photo chooser's faces tab shows the
 * photos with faces. The gallery is a small media provider over test photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceFinderServiceTest {
    private Application app;
    private ActivityController<NewPhotoChooserActivity> chooser;

    /**
     * The device's gallery (MediaStore's external images): image id N is files[N - 1], the newest
     * added last. Read-only, as the chooser test's gallery that it extends.
     */
    public static class Gallery extends NewPhotoChooserActivityTest.Gallery {
        /**
         * Shared across tests and cleared in setUp. Index i holds image id i + 1.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection, only the _ID column is returned.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{MediaStore.Images.ImageColumns._ID});
            // A URI with more than three path segments names one image: for example,
            // external/images/media/2 gives id 2. The collection URI gives -1, meaning every
            // image.
            long only = uri.getPathSegments().size() > 3 ? ContentUris.parseId(uri) : -1;
            // Rows go from the highest id down, so the newest image comes first.
            for (int id = files.size(); id >= 1; id--) {
                if (only != -1 && only != id) continue;
                Object[] row = new Object[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    String column = cursor.getColumnName(i);
                    // _ID and any date column take the id, so a newer image also has a later date.
                    // DATA is the file path, and any other column gets null.
                    row[i] = MediaStore.Images.ImageColumns._ID.equals(column) || column.startsWith("date") ? (Object) id
                            : MediaStore.Images.ImageColumns.DATA.equals(column) ? files.get(id - 1).getPath()
                            : MediaStore.Images.ImageColumns.MIME_TYPE.equals(column) ? "image/png"
                            : MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME.equals(column) ? "Camera"
                            : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            int id = (int) ContentUris.parseId(uri);
            // Ids outside 1..files.size() throw FileNotFoundException. An id in range whose file
            // does not exist fails in ParcelFileDescriptor.open instead.
            if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        // WorkManager and the faces table keep their instances in statics that outlive each
        // test's application.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // With the fields nulled, the next getInstance builds a new instance for this test's
            // application.
            field.set(null, null);
        }
        Field faces = FacesSource.class.getDeclaredField("sInstance");
        faces.setAccessible(true);
        faces.set(null, null);
        // the manifest's providers (WorkManager's among them), as Android creates them at start
        NewPhotoChooserActivityTest.createProviders(app);
        // Empties the file list before registering the provider under MediaStore's authority, so
        // the gallery starts empty.
        Gallery.files.clear();
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 120x160 photo on a blue background: a skin-toned oval, with two dark eyes and a mouth when
     * it is a face.
     */
    static Bitmap portrait(boolean eyes) {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 40, 200));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 150, 120));
        canvas.drawOval(new RectF(20, 25, 100, 135), paint);
        if (eyes) {
            paint.setColor(Color.rgb(40, 25, 20));
            canvas.drawCircle(44, 65, 6, paint);
            canvas.drawCircle(76, 65, 6, paint);
            paint.setColor(Color.rgb(150, 40, 40));
            canvas.drawRect(48, 105, 72, 111, paint);
        }
        return bitmap;
    }

    static Bitmap landscape() {
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 160, 230));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 140, 40));
        canvas.drawRect(0, 70, 160, 120, paint);
        return bitmap;
    }

    /**
     * Adds the photo to the gallery and returns its MediaStore id.
     */
    private long addToGallery(Bitmap bitmap) throws Exception {
        // The name uses the count before adding, so the first photo is gallery_0.png and gets id
        // 1.
        File file = new File(app.getFilesDir(), "gallery_" + Gallery.files.size() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.files.add(file);
        // The new size is the id the provider gives this file.
        return Gallery.files.size();
    }

    private static Uri galleryUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private WorkInfo runScan(int count) throws Exception {
        // enqueue returns null when there is nothing to scan, as the count 0 case shows, so a test
        // that expects work asserts an id.
        UUID id = FaceFinderService.enqueue(app, count);
        assertNotNull(id);
        WorkManager workManager = WorkManager.getInstance(app);
        // Polls until the work reaches a finished state. A failed lookup fails the test rather
        // than keep polling.
        waitFor("the scan to finish", () -> {
            try {
                WorkInfo info = workManager.getWorkInfoById(id).get();
                return info != null && info.getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Reads the WorkInfo once more so the caller gets its final state and output.
        return workManager.getWorkInfoById(id).get();
    }

    @Test
    public void aFaceSearchFillsTheFacesTabOfThePhotoChooser() throws Exception {
        // Ids 1 and 3 are faces, 2 is a landscape and 4 is an oval without eyes.
        long first = addToGallery(portrait(true));
        addToGallery(landscape());
        long second = addToGallery(portrait(true));
        addToGallery(portrait(false));

        TemplateModel template = new TemplateModel(51, "invert", false, 1, null, false, false, null, "invert", 0,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null);
        chooser = Start.track(Robolectric.buildActivity(NewPhotoChooserActivity.class,
                NewPhotoChooserActivity.createIntent(app, template, false)).setup());
        idle();
        PhotoChooserPagerFragment pager = (PhotoChooserPagerFragment) chooser.get().getSupportFragmentManager()
                .findFragmentByTag(PhotoChooserPagerFragment.TAG);
        int facesTab = pager.tabs.indexOf(PhotoChooserPagerFragment.TAB_FACES);
        // Switches to the faces tab without animation. idle() then lets the page be created before
        // findPage looks it up.
        pager.viewPager.setCurrentItem(facesTab, false);
        idle();
        PhotoChooserImageFragment faces = (PhotoChooserImageFragment) pager.findPage(facesTab);

        // The tab starts the search itself and shows the photos with faces as they are found.
        waitFor("the faces found", () -> faces.contentAdapter != null && faces.contentAdapter.getItemCount() == 2
                && !faces.isFaceFinderRunning);
        // Newest first: id 3 comes before id 1.
        assertArrayEquals(new long[]{second, first}, ((PhotoChooserImageAdapter) faces.contentAdapter).imageIds);
        assertTrue(FacesSource.getInstance(app).getFaceImage(galleryUri(2)) != null);
        // Image 4 was scanned and recorded without faces: an oval alone does not count as one.
        assertFalse(FacesSource.getInstance(app).getFaceImage(galleryUri(4)).hasFaces);
    }

    @Test
    public void aScanTakesTheNewestUnscannedImagesAndTellsWhenTheGalleryIsDone() throws Exception {
        addToGallery(portrait(true));
        addToGallery(landscape());
        addToGallery(portrait(true));
        FacesSource faces = FacesSource.getInstance(app);

        // Two of three: the newest two, and more is left.
        WorkInfo partial = runScan(2);
        // After 2 of 3, isEnd is false: id 3 is found as a face, id 2 is recorded without one, and
        // id 1 is not reached.
        assertFalse(FaceFinderService.FaceFinderWorker.isEnd(partial));
        assertTrue(faces.getFaceImage(galleryUri(3)).hasFaces);
        assertFalse(faces.getFaceImage(galleryUri(2)).hasFaces);
        assertNull(faces.getFaceImage(galleryUri(1)));

        // An image already scanned keeps its result: the stored one is not looked at again.
        faces.putFaceImage(3, galleryUri(3), false);
        WorkInfo all = runScan(3);
        assertTrue(FaceFinderService.FaceFinderWorker.isEnd(all));
        assertTrue(faces.getFaceImage(galleryUri(1)).hasFaces);
        assertFalse(faces.getFaceImage(galleryUri(3)).hasFaces);
        // Only id 1 is listed as a face image, since id 3 kept its stored false.
        assertArrayEquals(new long[]{1}, faces.getFaceImageIds());
    }

    @Test
    public void anImageThatCannotBeReadIsRecordedWithoutFaces() throws Exception {
        addToGallery(portrait(true));
        // Id 2 points to a file that is never written, so opening it fails.
        Gallery.files.add(new File(app.getFilesDir(), "missing.png"));

        // A count of 5 exceeds the two images. The scan still ends, and it records the unreadable
        // image without faces.
        assertTrue(FaceFinderService.FaceFinderWorker.isEnd(runScan(5)));
        assertFalse(FacesSource.getInstance(app).getFaceImage(galleryUri(2)).hasFaces);
        assertTrue(FacesSource.getInstance(app).getFaceImage(galleryUri(1)).hasFaces);
        assertNull("nothing to scan is no run", FaceFinderService.enqueue(app, 0));
    }

    @Test
    public void theFaceCheckOfAChosenPhotoLooksAtItsCropOnly() throws Exception {
        // The check that processing runs on a chosen photo's cached copy.
        File face = new File(app.getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(face)) {
            portrait(true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropNRotateBase chin = new CropNRotateBase();
        // Keeps 0.6 to 1 of the 160 px height, that is y 96 to 160. This holds the mouth at y 105
        // to 111 but drops both eyes, which span y 59 to 71.
        chin.cropRect = new RectF(0f, 0.6f, 1f, 1f);

        // Without a crop, the check sees the whole portrait and finds the face; with the chin crop
        // it does not.
        assertTrue(offMain(() -> FaceFinderService.simpleDetect(app, Uri.fromFile(face), null)));
        assertFalse(offMain(() -> FaceFinderService.simpleDetect(app, Uri.fromFile(face), chin)));
    }

    /**
     * Runs the check on a background thread, as the processing's face check thread does.
     */
    private static boolean offMain(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // Runs the check as a FutureTask on a new thread, off the main thread. waitFor polls
        // isDone, and get rethrows any exception the check threw.
        java.util.concurrent.FutureTask<Boolean> task = new java.util.concurrent.FutureTask<>(check);
        new Thread(task).start();
        waitFor("the face check", task::isDone);
        return task.get();
    }
}
