package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.StartFromDeeplinkEvent;
import com.norvenia.photolab.events.WebDeeplinkErrorEvent;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stubserver.CompositionBackend;
import com.norvenia.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksServiceTest {
    private static final String MAIN = MainActivity.class.getName();
    private Application app;
    private StubServer server;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void on(StartFromDeeplinkEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(WebDeeplinkErrorEvent event) {
        events.add(event);
    }

    @Test
    public void eachLinkTypeOpensItsScreensAboveTheMainScreen() throws Exception {
        TemplateModel template = new TemplateModel(501, "Sketch", false, 1, null, false, false, null, null, 0,
                0, false, null, 1, null, null, 0f, null, 0f, null, null, 0f, null);
        new DbHelper(app).saveTemplate(template);
        ContentValues category = new ContentValues();
        category.put(DbHelper.CategoryColumns._ID, 77);
        category.put(DbHelper.CategoryColumns.KIND, DbHelper.KIND_CATEGORY);
        category.put(DbHelper.CategoryColumns.TITLE, "Horror");
        new DbHelper(app).getWritableDatabase().insert(DbHelper.TABLE_CATEGORIES, null, category);
        JsonObject user = post("auth/google", null, "token", "deeplink-user");
        String token = user.get("token").getAsString();
        int uid = user.getAsJsonObject("user").get("uid").getAsInt();
        long doc = post("docs", token, "template_ids", "501", "result_url", server.url("/files/none.jpg"),
                "result_aspect", "1").get("id").getAsLong();
        long comment = post("docs/" + doc + "/comments", token, "text", "Creepy!").get("id").getAsLong();

        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity"), open(link(DeepLinksService.LinkType.Template, 501)));
        assertEquals(Arrays.asList(MAIN, "CategoryActivity"), open(link(DeepLinksService.LinkType.Category, 77)));
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity"), open(link(DeepLinksService.LinkType.Combo, (int) doc)));
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity", "CompositionRepostsActivity"),
                open(link(DeepLinksService.LinkType.Related, (int) doc)));
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity", "CompositionCommentsActivity"),
                open(DeepLinksService.buildIntent(app, Uri.parse("https://example.com/c"), DeepLinksService.LinkType.Comment,
                        (int) comment, (int) doc, null, null, null, null, false, 1, null, AnalyticsEvent.DeeplinkType.OTHER, null)));
        assertEquals(Arrays.asList(MAIN, "UserProfileActivity"), open(link(DeepLinksService.LinkType.User, uid)));
        // CompositionTagActivity's factories return the app's launch intent, as written.
        assertEquals(Arrays.asList(MAIN, MAIN),
                open(DeepLinksService.buildIntent(app, Uri.parse("https://example.com/t"), DeepLinksService.LinkType.Tag,
                        0, -1, null, null, null, null, false, 1, "creepy", AnalyticsEvent.DeeplinkType.OTHER, null)));
    }

    @Test
    public void whatCannotBeResolvedFallsBackToTheMainScreen() throws Exception {
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.Template, 999)));
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.Category, 998)));
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.Combo, 99999)));
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.User, 99999)));
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.Template, 0)));
        // the config holds no neuro portrait styles
        assertEquals(Arrays.asList(MAIN), open(link(DeepLinksService.LinkType.NeuroPortraits, 0)));
        assertEquals(Arrays.asList(MAIN), open(DeepLinksService.buildIntent(app, Uri.parse("https://example.com/t"),
                DeepLinksService.LinkType.Tag, 0, -1, null, null, null, null, false, 1, null,
                AnalyticsEvent.DeeplinkType.OTHER, null)));
    }

    @Test
    public void anAsyncLinkPostsItsStackAndABrokenWebComboLinkPostsAnError() throws Exception {
        Intent async = DeepLinksService.buildIntentNoParent(app, Uri.parse("https://example.com/x"),
                DeepLinksService.LinkType.Template, 12345, null, null, null, null, true, 7, AnalyticsEvent.DeeplinkType.OTHER, null);
        assertEquals(new ArrayList<String>(), open(async));
        StartFromDeeplinkEvent event = (StartFromDeeplinkEvent) events.get(0);
        assertEquals(7, event.sessionId, 0);
        assertEquals(1, event.taskStackBuilder.getIntentCount());
        Intent root = event.taskStackBuilder.getIntents()[0];
        assertEquals(MAIN, root.getComponent().getClassName());
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        events.clear();
        assertEquals(new ArrayList<String>(), open(link(DeepLinksService.LinkType.WebComboBuilder, 0)));
        assertTrue(events.get(0) instanceof WebDeeplinkErrorEvent);
        assertEquals(1, events.size());
    }

    @Test
    public void aWebComboLinkCachesItsPhotoAndPostsTheConstructorStack() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.GRAY);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        String imageUrl = server.storeFile(jpeg.toByteArray(), "image/jpeg");
        CacheAndUpload uploader = Robolectric.buildService(CacheAndUpload.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, CacheAndUpload.class),
                uploader.onBind(new Intent(app, CacheAndUpload.class)));
        com.norvenia.photolab.utils.WebComboBuilderUtils.Data data = new com.norvenia.photolab.utils.WebComboBuilderUtils.Data(
                "https://example.com/builder", imageUrl, "https://example.com/done", false);
        Intent intent = link(DeepLinksService.LinkType.WebComboBuilder, 0).putExtra("deeplink_data", data);

        DeepLinksService service = Robolectric.buildService(DeepLinksService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        StartFromDeeplinkEvent event = (StartFromDeeplinkEvent) events.get(0);
        Intent[] stack = event.taskStackBuilder.getIntents();
        assertEquals(2, stack.length);
        assertEquals(MAIN, stack[0].getComponent().getClassName());
        assertTrue(stack[1].getComponent().getClassName().contains("ConstructorActivity"));
        assertEquals(imageUrl, ((com.norvenia.photolab.utils.WebComboBuilderUtils.Data)
                stack[1].getParcelableExtra("deeplink_data")).imageUrl);
        assertNotNull(stack[1].getParcelableExtra(com.norvenia.photolab.models.ImageUriPair.EXTRA));
    }

    private Intent link(DeepLinksService.LinkType type, int id) {
        return DeepLinksService.buildIntentNoParent(app, Uri.parse("https://example.com/link?id=" + id), type, id,
                null, null, null, null, false, 1, AnalyticsEvent.DeeplinkType.OTHER, null);
    }

    /**
     * Runs the link through the service and gives the screens it started, bottom first (the main
     * screen by its full name, the others by their base name).
     */
    private List<String> open(Intent intent) {
        assertEquals(DeepLinksService.class.getName(), intent.getComponent().getClassName());
        DeepLinksService service = Robolectric.buildService(DeepLinksService.class, intent).create().get();
        service.onHandleIntent(intent);
        List<String> started = new ArrayList<>();
        Intent next = null;
        Intent root = null;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            root = next;
            String name = next.getComponent().getClassName();
            started.add(name.equals(MAIN) ? name : name.substring(name.lastIndexOf('.') + 1).replace("Portrait", ""));
        }
        // the shadow gives the last started first, so the stack's root comes last
        assertTrue(root == null || (root.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        java.util.Collections.reverse(started);
        return started;
    }

    private JsonObject post(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(server.url(CompositionBackend.PREFIX + path)).post(body.build());
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertTrue(path + ": " + response.code(), response.isSuccessful());
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertNotNull(json);
            return json;
        }
    }
}
