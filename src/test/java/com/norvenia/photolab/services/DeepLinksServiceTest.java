/*
 * Delivers app links the way Android does and checks which screens they open. open() resolves a
 * VIEW/BROWSABLE intent through the manifest to MainActivity, starts it, and runs the
 * DeepLinksService intent it queued on a worker thread. It then returns the started activities
 * bottom first and keeps the top one in the top field for later checks. setUp gives the stub
 * config settings that offer template 1000 for neuro portraits, marks the config expired and
 * launches the app, so config templates and categories are known. Tests create docs, comments and
 * a user through plain HTTP posts, then compare screen stacks for each link type, for unresolvable
 * links and for the web combo builder link, which needs a bound upload service.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.portrait.CategoryActivityPortrait;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.WebComboBuilderUtils;
import com.norvenia.stubserver.CompositionBackend;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's links (creepyartist://TYPE/ID), delivered as Android delivers them, through the main
 * screen that the manifest resolves them to and DeepLinksService, to the stacks they open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinksServiceTest {
    /**
     * The main screen's full class name. open() reports it unshortened, which sets it apart from
     * the other screens' base names.
     */
    private static final String MAIN = MainActivity.class.getName();
    private Application app;
    private StubServer server;
    /** The top screen of the stack the last link opened. */
    private Intent top;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Keeps the stub server that Start.pointAtServer returns, for config settings and HTTP
        // posts.
        server = Start.pointAtServer(app);
        // the config server offers neuro portraits in the style of its first template (1000)
        server.config.setSettings(Collections.singletonMap("neuro_portrait", Collections.singletonMap("styles",
                Collections.singletonList(Collections.singletonMap("id", 1000)))));
        // Setting the expiry time to 0 marks the config as expired, so the launch below syncs it
        // with the settings just set.
        SyncConfigService.configExpiredAt = 0;
        // the app as the start command runs it, with the config sync its screen starts
        Start.track(Start.launch());
    }

    @After
    public void tearDown() {
        // Clears the settings so the next test's server starts without them. closeScreens then
        // ends the screens Start tracked.
        server.config.setSettings(null);
        Start.closeScreens();
    }

    @Test
    public void aComboLinkOpensTheChooserWithThePostAboveTheMainScreen() throws Exception {
        // Posts a doc for template 1000 with the signed-in user's token. Its id goes into the
        // combo link.
        long doc = post("docs", login().get("token").getAsString(), "template_ids", "1000",
                "result_url", server.url("/files/none.jpg"), "result_aspect", "1").get("id").getAsLong();

        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity"), open("creepyartist://combo/" + doc));
        // The chooser opens with a template whose id is the doc's id, not 1000.
        assertEquals(doc, ((TemplateModel) top.getParcelableExtra(TemplateModel.EXTRA)).id);
    }

    @Test
    public void eachLinkTypeOpensItsScreensAboveTheMainScreen() throws Exception {
        JsonObject user = login();
        String token = user.get("token").getAsString();
        int uid = user.getAsJsonObject("user").get("uid").getAsInt();
        long doc = post("docs", token, "template_ids", "1000", "result_url", server.url("/files/none.jpg"),
                "result_aspect", "1").get("id").getAsLong();
        // A comment on that doc, linked below with the doc as its parent_id.
        long comment = post("docs/" + doc + "/comments", token, "text", "Creepy!").get("id").getAsLong();

        // template 1000 and category 1 come with the config
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity"), open("creepyartist://template/1000"));
        assertEquals(Arrays.asList(MAIN, "CategoryActivity"), open("creepyartist://category/1"));
        // Related and comment links open their screen above a chooser, which makes a three-deep
        // stack.
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity", "CompositionRepostsActivity"),
                open("creepyartist://related/" + doc));
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity", "CompositionCommentsActivity"),
                open("creepyartist://comment/" + comment + "?parent_id=" + doc));
        assertEquals(Arrays.asList(MAIN, "UserProfileActivity"), open("creepyartist://user/" + uid));
        // CompositionTagActivity's factories return the app's launch intent, as written.
        assertEquals(Arrays.asList(MAIN, MAIN), open("creepyartist://tag/creepy"));
        assertEquals(Arrays.asList(MAIN, "NewPhotoChooserActivity"), open("creepyartist://neuroportraits"));
    }

    @Test
    public void aCategoryLinkShowsEachTemplatesPreviewAndTitleAndATapOpensItsChooser() throws Exception {
        assertEquals(Arrays.asList(MAIN, "CategoryActivity"), open("creepyartist://category/1"));
        // Builds the category screen from the intent the link started, and tracks it so tearDown
        // closes it.
        Activity screen = Start.track(Robolectric.buildActivity(CategoryActivityPortrait.class, top).setup()).get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        View root = screen.getWindow().getDecorView();
        List<String> titles = new ArrayList<>();
        List<Bitmap> previews = new ArrayList<>();
        List<View> cells = new ArrayList<>();
        // Previews load asynchronously, so each check forces a measure and layout of the decor
        // view at 1920 px high. It then collects only the cells that are shown and have a laid-out
        // icon holding a bitmap, and passes once six are found.
        Start.waitFor("the six previews", () -> {
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), 1920);
            // The lists are cleared on each pass so a retry does not append to the previous pass's
            // partial results.
            titles.clear();
            previews.clear();
            cells.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                View cell = list.getChildAt(i);
                ImageView image = cell.findViewById(android.R.id.icon);
                if (cell.isShown() && image.getHeight() > 0 && image.getDrawable() instanceof BitmapDrawable) {
                    titles.add(((TextView) cell.findViewById(android.R.id.text1)).getText().toString());
                    previews.add(((BitmapDrawable) image.getDrawable()).getBitmap());
                    cells.add(cell);
                }
            }
            return titles.size() == 6;
        });

        // Titles follow the laid-out list order. Index 4 is two_photos_invert, which is the cell
        // tapped below.
        assertEquals(Arrays.asList("invert", "grayscale", "sepia", "mirror", "two_photos_invert", "variants"), titles);
        // the sample is orange | blue: inverted, it is blue | orange; in gray, one gray
        int inverted = previews.get(0).getPixel(1, 1), gray = previews.get(1).getPixel(1, 1);
        assertTrue(Color.blue(inverted) > Color.red(inverted));
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        // past the screen's five seconds in which a tap counts as a repeated action
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        // Tapping the fifth cell starts the chooser for that cell's template.
        cells.get(4).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("two_photos_invert", ((TemplateModel) chooser.getParcelableExtra(TemplateModel.EXTRA)).legacyId);
        assertEquals(NewPhotoChooserActivityPortrait.class.getName(), chooser.getComponent().getClassName());
    }

    @Test
    public void whatCannotBeResolvedFallsBackToTheMainScreen() throws Exception {
        // a link of no known type starts nothing: the main screen it opened stays
        assertEquals(new ArrayList<String>(), open("creepyartist://nothing/1"));
        // For a known type whose target cannot be found, the result holds only the main screen. An
        // unknown type, by contrast, leaves the list empty.
        assertEquals(Arrays.asList(MAIN), open("creepyartist://template/999"));
        assertEquals(Arrays.asList(MAIN), open("creepyartist://template/none"));
        assertEquals(Arrays.asList(MAIN), open("creepyartist://category/998"));
        assertEquals(Arrays.asList(MAIN), open("creepyartist://combo/99999"));
        assertEquals(Arrays.asList(MAIN), open("creepyartist://user/99999"));
        assertEquals(Arrays.asList(MAIN), open("creepyartist://tag"));
    }

    @Test
    public void aWebComboLinkUploadsItsPhotoAndOpensTheConstructorOrShowsTheError() throws Exception {
        // without a photo the link opens nothing and the main screen tells so
        assertEquals(new ArrayList<String>(), open("creepyartist://webcombobuilder"));
        assertEquals("Could not open the photo", ShadowToast.getTextOfLatestToast());

        // A grey 64x64 JPEG stored on the stub server supplies the link's image_url.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        String imageUrl = server.storeFile(jpeg.toByteArray(), "image/jpeg");
        // The link needs a bound upload service, so Robolectric is told to return this service's
        // binder for a bindService to CacheAndUpload.
        CacheAndUpload uploader = Robolectric.buildService(CacheAndUpload.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheAndUpload.class),
                uploader.onBind(new Intent(app, CacheAndUpload.class)));
        // Built with Uri.Builder so the URLs nested in the query are encoded.
        String link = new Uri.Builder().scheme("creepyartist").authority("webcombobuilder")
                .appendQueryParameter("url", server.url("/combo_builder/page"))
                .appendQueryParameter("image_url", imageUrl)
                .appendQueryParameter("payload", "https://example.com/done").build().toString();

        // With a photo, the link reaches the constructor screen. Its intent carries the link's
        // data and an image pair.
        assertEquals(Arrays.asList(MAIN, "ConstructorActivity"), open(link));
        WebComboBuilderUtils.Data data = top.getParcelableExtra("deeplink_data");
        assertEquals(imageUrl, data.imageUrl);
        assertEquals(server.url("/combo_builder/page"), data.url);
        assertNotNull(top.getParcelableExtra(ImageUriPair.EXTRA));
    }

    /**
     * Delivers the link as Android does: a VIEW intent in the BROWSABLE category, resolved through
     * the manifest, starts its screen, and the link service that screen started runs as the system
     * would, on a worker thread. Gives the screens then started, bottom first (the main screen by
     * its full name, the others by their base name).
     */
    private List<String> open(String link) throws Exception {
        // The manifest must resolve this intent to exactly one activity, and that activity must be
        // the main screen.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, targets.size());
        assertEquals(MAIN, targets.get(0).activityInfo.name);
        // The intent is made explicit only after resolution has been checked. The main screen
        // built from it is tracked for closing.
        Start.track(Robolectric.buildActivity(MainActivity.class, view.setClassName(app, MAIN)).setup());
        // Drains the activities started during the main screen's own setup, so they are not
        // counted as the link's screens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the screen's own start opened
        }
        Intent service = null;
        // Drains every started service and keeps the last one addressed to DeepLinksService.
        // Services started at launch are discarded.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (new ComponentName(app, DeepLinksService.class).equals(next.getComponent())) service = next;
        }
        if (service != null) {
            Intent intent = service;
            DeepLinksService links = Robolectric.buildService(DeepLinksService.class, intent).create().get();
            // Runs onHandleIntent off the main thread. The test thread waits for that thread to
            // end, then idles the main looper so work posted there runs and starts its activities.
            Thread worker = new Thread(() -> links.onHandleIntent(intent));
            worker.start();
            Start.waitFor("the link's service", () -> !worker.isAlive());
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> started = new ArrayList<>();
        Intent root = null;
        // Peeks at the last started activity without removing it, making it top. The loop below
        // then pops that same activity first.
        top = shadowOf(app).peekNextStartedActivity();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            root = next;
            String name = next.getComponent().getClassName();
            // Shortens names other than the main screen to their simple name without "Portrait":
            // for example, CategoryActivityPortrait becomes CategoryActivity.
            started.add(name.equals(MAIN) ? name : name.substring(name.lastIndexOf('.') + 1).replace("Portrait", ""));
        }
        // the shadow gives the last started first, so the stack's root comes last
        assertTrue(root == null || (root.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Collections.reverse(started);
        return started;
    }

    private JsonObject login() throws Exception {
        // Signs in on the stub server with a fixed provider token. The returned JSON holds token
        // and user.uid.
        return post("auth/google", null, "token", "deeplink-user");
    }

    private JsonObject post(String path, String token, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // form holds name, value pairs, so it must have an even number of items.
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        // Paths are relative to the composition backend's prefix.
        Request.Builder request = new Request.Builder().url(server.url(CompositionBackend.PREFIX + path)).post(body.build());
        if (token != null) {
            // Adds a bearer header only when a token is given; login posts without one.
            request.header("Authorization", "Bearer " + token);
        }
        // try-with-resources closes the response. A non-2xx code fails the test with the path and
        // the code in the message.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertTrue(path + ": " + response.code(), response.isSuccessful());
            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertNotNull(json);
            return json;
        }
    }
}
