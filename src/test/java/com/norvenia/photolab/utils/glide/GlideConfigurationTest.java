/*
 * Checks the app's Glide setup under Robolectric with native graphics. Known URLs are answered
 * from bundled preload assets without any network. Server images are written to the disk cache,
 * and a leftover internal cache folder is deleted only once, with the deletion recorded in the
 * firstrun preferences. The custom Size and ApplicationInfo loaders are registered. Each test gets
 * the application and a stub server from Start, and tearing Glide down before and after each test
 * makes its singleton be rebuilt against that application.
 */
package com.norvenia.photolab.utils.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.norvenia.photolab.Start;
import com.norvenia.stickers.models.Size;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Image loading through the app's Glide setup, which Glide finds in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    private Context context;
    private StubServer server;

    @Before
    public void freshProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The returned stub server hands out loadable URLs: storeFile keeps the bytes and returns
        // the URL that serves them.
        server = Start.pointAtServer(context);
        // Each test is a new process: Glide starts over with this test's application.
        Glide.tearDown();
    }

    @After
    public void finish() {
        // Tearing down again afterwards keeps the static Glide singleton from outliving this
        // test's application.
        Glide.tearDown();
    }

    /** Waits for a load, letting the main thread deliver it. */
    private static <T> T await(FutureTarget<T> target) throws Exception {
        // Waiting through Start.waitFor, instead of calling get straight away, lets the main
        // looper run, and Glide delivers results there.
        Start.waitFor("the load", target::isDone);
        // Once the target is done, get returns at once, or throws ExecutionException if the load
        // failed, which the first test relies on.
        return target.get();
    }

    /**
     * Encodes a solid blue ARGB_8888 bitmap as PNG, so each test knows the exact width and height
     * that decoding must give back.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void preloadedImagesAreServedFromTheAssetsWithoutTheNetwork() throws Exception {
        // Nothing listens on port 1: the bytes can only come from assets/preload.
        Bitmap bitmap = await(Glide.with(context).asBitmap()
                .load("http://127.0.0.1:1/templates/default_preview.png").submit());
        // The 24x16 size is what the bundled asset decodes to, which shows the bytes came from it
        // and not from the refused port.
        assertEquals(24, bitmap.getWidth());
        assertEquals(16, bitmap.getHeight());

        try {
            // The host and port are the same but the name is not bundled, so the load must fail;
            // reaching the next line fails the test.
            await(Glide.with(context).asBitmap().load("http://127.0.0.1:1/templates/other.png").submit());
            throw new AssertionError("an image that is not bundled goes to the network");
        } catch (ExecutionException expected) {
            // connection refused
        }
    }

    @Test
    public void serverImagesGoToTheDiskCacheAndTheOldInternalCacheIsDroppedOnce() throws Exception {
        // Glide's default internal disk cache folder name, seeded with a file so that its removal
        // can be observed.
        File oldCache = new File(context.getCacheDir(), "image_manager_disk_cache");
        assertTrue(oldCache.mkdirs());
        assertTrue(new File(oldCache, "stale.0").createNewFile());

        String url = server.storeFile(png(30, 20), "image/png");
        Bitmap bitmap = await(Glide.with(context).asBitmap().load(url).submit());
        assertEquals(30, bitmap.getWidth());
        // downloadOnly yields the cache file itself, so isFile proves the image reached the disk
        // cache, not just memory.
        File cached = await(Glide.with(context).downloadOnly().load(url).submit());
        assertTrue(cached.isFile());
        assertFalse("the old internal cache is deleted", oldCache.exists());
        // The glide_internal_cache_cleared flag is what limits the cleanup to a single run.
        assertTrue(context.getSharedPreferences("firstrun", Context.MODE_PRIVATE)
                .getBoolean("glide_internal_cache_cleared", false));

        // Once only: a later start leaves whatever is there.
        Glide.tearDown();
        // After tearDown the setup runs again, but with the flag already set, the recreated folder
        // survives the next load.
        assertTrue(oldCache.mkdirs());
        await(Glide.with(context).asBitmap().load(url).submit());
        assertTrue(oldCache.exists());
    }

    @Test
    public void theRegisteredLoadersGiveSizesAndAppIcons() throws Exception {
        File file = new File(context.getCacheDir(), "size.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(40, 25));
        }
        // as(Size.class) goes through a registered decoder that yields only the image's
        // dimensions, and it works the same for a File and for a server URL.
        Size fromFile = await(Glide.with(context).as(Size.class).load(file).submit());
        assertEquals(new Size(40, 25), fromFile);

        Size fromServer = await(Glide.with(context).as(Size.class).load(server.storeFile(png(12, 34), "image/png")).submit());
        assertEquals(new Size(12, 34), fromServer);

        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        // An ApplicationInfo model goes to a loader that returns the app icon as a Drawable; only
        // its presence is checked.
        Drawable icon = await(Glide.with(context).load(info).submit());
        assertNotNull(icon);
    }
}
