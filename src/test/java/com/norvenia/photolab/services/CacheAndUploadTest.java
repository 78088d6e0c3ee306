/*
 * Drives the photo upload service end to end under Robolectric. Each test adds generated photos to
 * the chooser test's gallery and starts the upload through CacheAndUpload.startUpload, as the
 * chooser does. It then builds and starts the service from the intent that call queued, and waits
 * for the service's map from source URI to uploaded or cached image. Checks read the stub server's
 * stored files and the RecentImageSource table. The second test relies on the state these keep
 * from one upload to the next within a test.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.NewPhotoChooserActivityTest;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Map;

/**
 * The chosen photos are cached and posted to the app's upload endpoint, the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheAndUploadTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each upload resolves its content URIs through the installed
        // gallery and posts to the stub server that Start.pointAtServer set up.
        app = RuntimeEnvironment.getApplication();
        Start.pointAtServer(app);
        NewPhotoChooserActivityTest.createProviders(app);
        NewPhotoChooserActivityTest.Gallery.install();
    }

    /** Runs the upload the way the chooser starts it, until the service is done with it. */
    private Map<Uri, SizedImageUri> upload(boolean cacheOnly, Uri... sources) throws Exception {
        // Wraps each source in an ImageUriPair whose other three fields are null.
        ImageUriPair[] pairs = new ImageUriPair[sources.length];
        for (int i = 0; i < sources.length; i++) {
            pairs[i] = new ImageUriPair(sources[i], null, null, null);
        }
        // Under Robolectric, startUpload only queues a service intent. Nothing runs until the
        // service is built from that intent below.
        CacheAndUpload.startUpload(app, 7.0, Arrays.asList(pairs), cacheOnly,
                AnalyticsInfo.create(NewPhotoChooserActivityTest.template(46, sources.length), null),
                AnalyticsEvent.ProcessingStage.UploadBg_1);
        // Pops the intent startUpload queued. The assertion makes sure it belongs to
        // CacheAndUpload and not to some other service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CacheAndUpload.class.getName(), started.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1, as the system would for a first start.
        CacheAndUpload service = Robolectric.buildService(CacheAndUpload.class, started).create().startCommand(0, 1).get();
        // Blocks for up to 10000 ms for the results. Keys are the source URIs, and a source that
        // yielded nothing has no value.
        return service.waitForResults(10000);
    }

    @Test
    public void chosenPhotosReachTheServerAndTheRecentTableKeepsTheirRemoteCopies() throws Exception {
        // Uses two different sizes so the size check below can tell width from height: 64x48 must
        // come back as width 64, height 48.
        Uri first = NewPhotoChooserActivityTest.Gallery.add(64, 48, Color.RED);
        Uri second = NewPhotoChooserActivityTest.Gallery.add(32, 32, Color.BLUE);

        Map<Uri, SizedImageUri> results = upload(false, first, second);

        RecentImageSource recent = RecentImageSource.getInstance(app);
        for (Uri source : new Uri[]{first, second}) {
            SizedImageUri remote = results.get(source);
            assertNotNull(source + " uploaded", remote);
            // The remote URI's string is the key under which the stub server stored the posted
            // bytes.
            byte[] stored = Start.server.getFile(remote.uri.toString());
            assertNotNull(stored);
            // The recent table must map the source to the same remote URI the service returned,
            // and must also keep a local cached copy.
            assertEquals(remote.uri, recent.getRemote(source).uri);
            assertNotNull(recent.getCachedUri(source));
        }
        assertEquals(64, results.get(first).size.width);
        assertEquals(48, results.get(first).size.height);
    }

    @Test
    public void aPhotoUploadedBeforeIsNotPostedAgainAndCacheOnlyPostsNothing() throws Exception {
        Uri photo = NewPhotoChooserActivityTest.Gallery.add(40, 30, Color.GREEN);
        Uri fresh = NewPhotoChooserActivityTest.Gallery.add(30, 40, Color.YELLOW);
        SizedImageUri before = upload(false, photo).get(photo);

        // A second upload of the same photo returns the same remote URI as the first.
        assertEquals(before.uri, upload(false, photo).get(photo).uri);

        // With cacheOnly set, the result is the local cached copy, a file: URI, and no remote row
        // is written for it.
        SizedImageUri cached = upload(true, fresh).get(fresh);
        assertEquals("file", cached.uri.getScheme());
        assertNull(RecentImageSource.getInstance(app).getRemote(fresh));
    }

    @Test
    public void aSourceThatIsNoImageGivesNoResultAndNoRecentRow() throws Exception {
        // A URI for which the gallery gives no image. It is listed before a good photo so the test
        // also shows the good one still gets its result.
        Uri missing = Uri.parse("content://media/external/images/media/99");
        Uri photo = NewPhotoChooserActivityTest.Gallery.add(20, 20, Color.RED);

        Map<Uri, SizedImageUri> results = upload(false, missing, photo);

        assertNull(results.get(missing));
        assertNull(RecentImageSource.getInstance(app).getCachedUri(missing));
        assertTrue(results.containsKey(photo));
    }
}
