package com.norvenia.photolab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.stubserver.BannerBackend;
import com.norvenia.stubserver.CompositionBackend;
import com.norvenia.stubserver.ConfigBackend;
import com.norvenia.stubserver.EventLogBackend;
import com.norvenia.stubserver.OpeBackend;
import com.norvenia.stubserver.PromoBackend;
import com.norvenia.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * README's start command: runs the program under Robolectric from the manifest's launcher
 * activity through the real PhotoLab, prints the screen reached (activity and visible texts) and
 * writes a screenshot to target/start.png. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static StubServer server;

    /**
     * Starts the activity that the manifest names as the launcher, as the home screen would,
     * after creating the manifest's content providers, as Android does when it starts the process.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        pointAtServer(context);
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        runConfigSync();
        return controller;
    }

    /**
     * Runs the config sync that a screen started (SyncConfigService), as the system would run it.
     */
    public static void runConfigSync() {
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null
                    && SyncConfigService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncConfigService.class, started).create().handleIntent().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the replacement server once per JVM and points the app's backend settings at it.
     */
    public static StubServer pointAtServer(Context context) throws Exception {
        // Robolectric's native runtime (SQLite, and graphics in native mode) must be loaded on the
        // test's thread: when a background thread of the app loads it first, it aborts the JVM.
        SQLiteDatabase.create(null).close();
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.copyPixelsToBuffer(ByteBuffer.allocate(4));
        pixel.recycle();
        if (server == null) {
            server = StubServer.start();
        }
        context.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                .putString("composition", server.url(CompositionBackend.PREFIX))
                .putString("composition_test", server.url(CompositionBackend.PREFIX))
                .putString("config", server.url(ConfigBackend.PREFIX))
                .putString("ope_api", server.url(OpeBackend.PREFIX))
                .putString("upload", server.url("/upload"))
                .putString("banner", server.url(BannerBackend.PREFIX))
                .putString("promo", server.url(PromoBackend.PREFIX))
                .putString("image_search", server.url(com.norvenia.stubserver.ImageSearchBackend.PREFIX))
                .putString("event_log", server.url(EventLogBackend.PREFIX).substring("http://".length()))
                .commit();
        EasterEggDialogFragment.useHttpsController.setChecked(context, false);
        return server;
    }

    // screens a test opens outlive it on the bus and the looper: tests track them and close them
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    public static <T extends ActivityController<?>> T track(T controller) {
        OPENED.add(controller);
        return controller;
    }

    /**
     * For a test's @After: closes the screens it tracked, as far as each got, and drops the sticky
     * events that the bus keeps.
     */
    public static void closeScreens() {
        for (ActivityController<?> opened : OPENED) {
            Lifecycle.State state = ((LifecycleOwner) opened.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED)) opened.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED)) opened.stop();
            if (!opened.get().isDestroyed()) opened.destroy();
        }
        OPENED.clear();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Waits for work on background threads while the main looper runs; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A square PNG of one colour, as a server would hold an image. */
    public static byte[] png(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        // past the two seconds that the loading view stays at least
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = activity.getWindow().getDecorView();
        System.out.println("application: " + activity.getApplication().getClass().getName());
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("visible texts: " + visibleTexts(root));

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        System.out.println("replacement server: " + server.url("/"));
    }
}
