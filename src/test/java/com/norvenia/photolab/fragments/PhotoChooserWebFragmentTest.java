/*
 * Tests PhotoChooserWebFragment, the web and celebs search pages of the chooser's pager, against
 * the image search backend of a StubServer that each test fills with solid-colour JPEGs and tags.
 * setUp points the app at the server, empties its images, creates the providers, grants storage
 * access, moves the clock forward and clears the static thumbnail map; stopGlide ends Glide after
 * each test. A test opens the chooser for a template, selects a tab and waits for the tags. It
 * then searches by typing, with a tag chip or with the template's own query. It checks the listed
 * URLs, the chips, the empty and no-connection views, and what a pick adds to the selection strip
 * and to CacheAndUpload's maps. The page's list is a single adapter made of sections, so the
 * helpers find a row by adding or subtracting the item counts of the sections around it.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.norvenia.photolab.Start.waitFor;
import static com.norvenia.photolab.activities.NewPhotoChooserActivityTest.layout;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.NewPhotoChooserActivityTest;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.stickers.models.Size;
import com.norvenia.photolab.loaders.ImageSearchLoader;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.stubserver.ImageSearchBackend;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The web image search tab of the template photo chooser, opened as the feed opens the chooser,
 * searching the images a test put on the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoChooserWebFragmentTest {
    private Application app;
    /**
     * The server returned by pointAtServer; its imageSearch backend is where each test puts the
     * images it searches for.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(app);
        // Empties the backend so only the images added by the current test can be found.
        server.imageSearch.clear();
        NewPhotoChooserActivityTest.createProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's clock starts near 0, which reads as a tap just made.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // webThumbnailUrls is static and filled by picks, and the offline test asserts it stays
        // empty, so it must start empty.
        CacheAndUpload.webThumbnailUrls.clear();
    }

    /** Glide's decoding threads end with the test, so none reaches into the next one. */
    @After
    public void stopGlide() {
        // Glide.tearDown() releases Glide's shared instance, so the next test builds a new one.
        com.bumptech.glide.Glide.tearDown();
    }

    // region helpers

    private static TemplateModel template(long id, int maxPhotos, String[] iws) {
        // Only the id, maxPhotos and iws vary. The id also gives the "web_" key, and non-null iws
        // makes the chooser open on the celebs tab with that query, e.g. template(74, 2, {"Jane
        // Doe"}).
        return new TemplateModel(id, "Web", false, maxPhotos, null, false, false, null, "web_" + id, 0,
                TemplateModel.RESULT_TYPE_IMAGE, false, null, 1, iws, null, 1f, null, 1f, null, null, 1f, null);
    }

    /**
     * A solid-colour 64×48 JPEG at quality 90; different colours give each added image its own
     * bytes.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void setOnline(Context context, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets Robolectric's active network to a connected or disconnected Wi-Fi connection.
        shadowOf(cm).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // Receivers learn of the change only from the CONNECTIVITY_ACTION broadcast, which is
        // delivered when the looper is idled next.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<NewPhotoChooserActivityPortrait> controller;

    private NewPhotoChooserActivity open(TemplateModel template) {
        controller = Robolectric.buildActivity(NewPhotoChooserActivityPortrait.class,
                NewPhotoChooserActivity.createIntent(app, template)).setup();
        NewPhotoChooserActivity activity = controller.get();
        // Runs three seconds of delayed main-looper work so the startup tasks finish before the
        // first layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A layout pass is needed before the pager and the lists create their pages and view
        // holders.
        layout(activity);
        return activity;
    }

    /** Selects the pager's tab as a swipe or a tab tap would, and returns its page. */
    private static PhotoChooserWebFragment webTab(NewPhotoChooserActivity activity, String tab) {
        PhotoChooserPagerFragment pager = activity.getPagerFragment();
        // Looks the tab up by name in the pager's tab list, so the test does not depend on the tab
        // order.
        int index = pager.tabs.indexOf(tab);
        // false switches pages without a smooth scroll, so the page is current at once.
        pager.viewPager.setCurrentItem(index, false);
        layout(activity);
        return (PhotoChooserWebFragment) pager.findPage(index);
    }

    /** Types text into the search box and presses the keyboard's search key. */
    private static void search(PhotoChooserWebFragment page, String text) {
        page.searchEditText.setText(text);
        // IME_ACTION_SEARCH stands in for the keyboard's search key, which starts the query.
        page.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> contentUrls(PhotoChooserWebFragment page) {
        List<String> urls = new ArrayList<>();
        // items is null before the first search, which gives an empty list here.
        if (page.imageAdapter.items != null) {
            for (ImageSearchAPI.SearchItem item : page.imageAdapter.items) {
                urls.add(item.contentUrl);
            }
        }
        return urls;
    }

    private static List<String> shownTags(PhotoChooserWebFragment page) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < page.tagAdapter.getItemCount(); i++) {
            tags.add(page.tagAdapter.getItem(i).tag);
        }
        return tags;
    }

    /** The list row of a result, laid out on screen. */
    private static RecyclerView.ViewHolder resultRow(PhotoChooserWebFragment page, int index) {
        // Image rows sit just before the bottom placeholder, so a result's position is the total
        // count minus the bottom placeholder and image counts plus the index, e.g. 30 − 1 − 24 + 1
        // = 6.
        int position = page.adapter.getItemCount() - page.bottomPlaceholderAdapter.getItemCount()
                - page.imageAdapter.getItemCount() + index;
        // findViewHolderForAdapterPosition returns only rows that are laid out, so the row is
        // scrolled into view and laid out first.
        page.recyclerView.scrollToPosition(position);
        layout(page.getActivity());
        RecyclerView.ViewHolder holder = page.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull("no row at " + position, holder);
        return holder;
    }

    // endregion

    @Test
    public void aTypedQueryListsMatchingImagesPagesOnScrollAndAPickReachesTheSelection() throws Exception {
        NewPhotoChooserActivity activity = open(template(71, 2, null));
        PhotoChooserWebFragment page = webTab(activity, PhotoChooserPagerFragment.TAB_WEB);
        // One page holds columnCount × PAGE_ROWS results; adding pageSize + 3 cats makes a second
        // page of three.
        int pageSize = page.columnCount * ImageSearchLoader.PAGE_ROWS;
        List<String> cats = new ArrayList<>();
        for (int i = 0; i < pageSize + 3; i++) {
            // addImage returns the content URL the search will list. The tags alternate black and
            // ginger, so with the dog the web tags are cat, black, ginger and dog, which makes
            // four.
            cats.add(server.imageSearch.addImage("web", jpeg(Color.rgb(200, i, 0)), "cat", i % 2 == 0 ? "black" : "ginger"));
        }
        server.imageSearch.addImage("web", jpeg(Color.BLUE), "dog");
        // This cat image belongs to the celebs set, so it must not show on the web tab.
        server.imageSearch.addImage("celebs", jpeg(Color.GREEN), "cat");
        page.refreshTags();
        waitFor("tags", () -> page.tagAdapter.allTags != null && page.tagAdapter.allTags.size() == 4);

        // typing filters the tag chips
        page.searchEditText.setText("g");
        // "g" keeps only the chips that contain it: ginger and dog, in that order; cat and black
        // drop out.
        waitFor("filtered tags", () -> shownTags(page).size() == 2);
        assertEquals(List.of("ginger", "dog"), shownTags(page));

        // "Cat" with a capital letter must still match the "cat" tag.
        search(page, "Cat");
        waitFor("first page", () -> page.imageAdapter.getItemCount() > 0);
        // The first page is exactly the first pageSize cats, in the order they were added.
        assertEquals(cats.subList(0, pageSize), contentUrls(page));
        // Once results are shown, the tag chips are hidden and the empty view stays gone.
        assertEquals(0, page.tagAdapter.getItemCount());
        assertEquals(View.GONE, page.emptyView.getVisibility());

        // scrolling to the end of the list loads the next page
        page.recyclerView.scrollToPosition(page.adapter.getItemCount() - 1);
        // The layout after the scroll lets the list's end-of-list check start the next page.
        layout(activity);
        waitFor("second page", () -> page.imageAdapter.getItemCount() > pageSize);
        assertEquals(cats, contentUrls(page));

        // Index 1 among the results is the second cat, so cats.get(1) is expected as the pick.
        RecyclerView.ViewHolder row = resultRow(page, 1);
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PhotoMultiListFragment strip = activity.getPagerFragment().getMultiListFragment();
        assertEquals(1, strip.adapter.selectedCount);
        CropNRotateModel chosen = strip.adapter.items.get(0);
        Uri uri = chosen.uriPair.source.uri;
        assertEquals(cats.get(1), uri.toString());
        // The pick records the result's thumbnail URL and its source tab under the picked content
        // URI.
        assertEquals(page.imageAdapter.items.get(1).thumbnailUrl, CacheAndUpload.webThumbnailUrls.get(uri));
        assertEquals(PhotoChooserPagerFragment.TAB_WEB, CacheAndUpload.webSourceTabs.get(uri));
    }

    @Test
    public void offlineTheSearchShowsNoConnectionReconnectingLoadsItAndAPickWaitsForTheNetwork() throws Exception {
        // Added before the chooser opens, so the tags load before the test goes offline.
        String fox = server.imageSearch.addImage("web", jpeg(Color.RED), "fox");
        NewPhotoChooserActivity activity = open(template(72, 2, null));
        PhotoChooserWebFragment page = webTab(activity, PhotoChooserPagerFragment.TAB_WEB);
        waitFor("tags", () -> page.tagAdapter.allTags != null);
        String noConnection = app.getString(R.string.no_connection);

        // Going offline before searching makes the search fail with the no-connection message
        // instead of an empty result.
        setOnline(app, false);
        search(page, "fox");
        waitFor("the offline message", () -> Start.visibleTexts(activity.getWindow().getDecorView()).contains(noConnection));
        assertEquals(0, page.imageAdapter.getItemCount());
        // The progress bar must be hidden again after an offline search.
        assertEquals(View.GONE, page.searchProgressBar.getVisibility());

        // the network comes back: the search runs again by itself
        setOnline(app, true);
        // Nothing but the reconnection broadcast starts this second search.
        waitFor("results after reconnecting", () -> page.imageAdapter.getItemCount() == 1);
        assertEquals(List.of(fox), contentUrls(page));

        // a pick while offline opens nothing
        setOnline(app, false);
        resultRow(page, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, a pick selects nothing and records no thumbnail.
        assertEquals(0, activity.getPagerFragment().getMultiListFragment().adapter.selectedCount);
        assertTrue(CacheAndUpload.webThumbnailUrls.isEmpty());
    }

    @Test
    public void anUnreachableServerShowsNoConnectionAndAnUnmatchedQueryTheEmptyView() throws Exception {
        server.imageSearch.addImage("web", jpeg(Color.RED), "fox");
        NewPhotoChooserActivity activity = open(template(73, 2, null));
        PhotoChooserWebFragment page = webTab(activity, PhotoChooserPagerFragment.TAB_WEB);
        waitFor("tags", () -> page.tagAdapter.allTags != null);

        // "owl" matches no tag, so the empty view shows instead of an error.
        search(page, "owl");
        waitFor("the answer", () -> page.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(0, page.imageAdapter.getItemCount());
        assertEquals(app.getString(R.string.photo_chooser_web_empty), ((android.widget.TextView) page.emptyView).getText().toString());

        // the server goes away: a closed port on this machine
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int closedPort = socket.getLocalPort();
        socket.close();
        // commit() writes the preference synchronously, so the next search already uses the
        // unreachable URL.
        app.getSharedPreferences("server_urls", Context.MODE_PRIVATE).edit()
                .putString("image_search", "http://127.0.0.1:" + closedPort + ImageSearchBackend.PREFIX).commit();
        try {
            search(page, "fox");
            String noConnection = app.getString(R.string.no_connection);
            waitFor("the error", () -> Start.visibleTexts(activity.getWindow().getDecorView()).contains(noConnection));
            assertEquals(0, page.imageAdapter.getItemCount());
            // The error hides the empty view, which tells a failure apart from a search with no
            // matches.
            assertEquals(View.GONE, page.emptyView.getVisibility());
        } finally {
            // Points the app back at the stub server even if an assertion fails.
            Start.pointAtServer(app);
        }
    }

    @Test
    public void aCelebTemplateOpensOnTheCelebsTabSearchesItsQueryAndThePickCarriesTheCelebrity() throws Exception {
        // Only this image is in the celebs set with both the jane and doe tags; the roe image and
        // the web copy must not match the query.
        String jane = server.imageSearch.addImage("celebs", jpeg(Color.YELLOW), "jane", "doe");
        server.imageSearch.addImage("celebs", jpeg(Color.GRAY), "jane", "roe");
        server.imageSearch.addImage("web", jpeg(Color.RED), "jane", "doe");
        // Links the celebrity name to a social account, which the pick must carry.
        server.imageSearch.setSocialAccount("jane doe", "@janedoe");

        NewPhotoChooserActivity activity = open(template(74, 2, new String[]{"Jane Doe"}));
        PhotoChooserPagerFragment pager = activity.getPagerFragment();
        assertEquals(PhotoChooserPagerFragment.TAB_CELEBS, pager.getCurrentTab());
        PhotoChooserWebFragment page = (PhotoChooserWebFragment) pager.getCurrentFragment();
        // The template's query starts the search by itself, with no typing.
        waitFor("results", () -> page.imageAdapter.getItemCount() > 0);
        assertEquals(List.of(jane), contentUrls(page));
        assertEquals("Jane Doe", page.searchEditText.getText().toString());

        resultRow(page, 0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        CropNRotateModel chosen = activity.getPagerFragment().getMultiListFragment().adapter.items.get(0);
        assertEquals(jane, chosen.uriPair.source.uri.toString());
        // The pick stores the celebrity as JSON; both the account and the template's query must
        // come back from it.
        ImageSearchAPI.Celebrity celebrity = ImageSearchAPI.Celebrity.fromJson(chosen.uriPair.mCelebrity);
        assertEquals("@janedoe", celebrity.socialAccount);
        assertEquals("Jane Doe", celebrity.query);
        assertEquals(PhotoChooserPagerFragment.TAB_CELEBS, CacheAndUpload.webSourceTabs.get(Uri.parse(jane)));
    }

    @Test
    public void aTagChipSearchesItsTagAndTheShownTagsAreReportedOnPause() throws Exception {
        server.imageSearch.addImage("web", jpeg(Color.WHITE), "heron");
        server.imageSearch.addImage("web", jpeg(Color.GRAY), "heron", "grey");
        String egret = server.imageSearch.addImage("web", jpeg(Color.WHITE), "egret");
        NewPhotoChooserActivity activity = open(template(75, 2, null));
        PhotoChooserWebFragment page = webTab(activity, PhotoChooserPagerFragment.TAB_WEB);
        // Two heron images still give a single heron chip, so three chips show.
        waitFor("tags", () -> page.tagAdapter.getItemCount() == 3);
        layout(activity);
        assertEquals(List.of("heron", "grey", "egret"), shownTags(page));

        // Tag chips come after the recent divider, the recents and the top placeholder, so first
        // is the first chip's position and first + 2 is egret.
        int first = page.recentDividerAdapter.getItemCount() + page.recentAdapter.getItemCount()
                + page.topPlaceholderAdapter.getItemCount();
        RecyclerView.ViewHolder chip = page.recyclerView.findViewHolderForAdapterPosition(first + 2);
        assertNotNull(chip);
        chip.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("results", () -> page.imageAdapter.getItemCount() > 0);
        assertEquals(List.of(egret), contentUrls(page));
        assertEquals("egret", page.searchEditText.getText().toString());
        // A chip search fills the search box with the tag and hides the chips, as a typed search
        // does.
        assertEquals(0, page.tagAdapter.getItemCount());

        // each tag shown is counted once, and the views go out when the screen pauses
        assertEquals(List.of("heron", "grey", "egret"), new ArrayList<>(page.tagsCollector.pendingIds));
        assertEquals("web", page.tagsCollector.pendingType);
        controller.pause();
        // Pausing the screen sends the collected tags and empties the pending list.
        assertTrue(page.tagsCollector.pendingIds.isEmpty());
    }

    @Test
    public void recentWebPhotosShowAboveTheSearchAndSelectedOnesAreDeleted() throws Exception {
        RecentImageSource recents = RecentImageSource.getInstance(app);
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            File cache = new File(app.getCacheDir(), "recent_web" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(cache)) {
                out.write(jpeg(Color.rgb(0, 80 * i, 0)));
            }
            urls[i] = server.imageSearch.addImage("web", jpeg(Color.rgb(0, 80 * i, 0)), "recent" + i);
            // The third image is stored as a "gallery" recent, so a query for "web" returns two
            // rows.
            recents.putCached(Uri.parse(urls[i]), Uri.fromFile(cache), new Size(64, 48), i == 2 ? "gallery" : "web");
        }
        android.database.Cursor rows = recents.query("web", null);
        assertEquals(2, rows.getCount());
        rows.close();
        NewPhotoChooserActivity activity = open(template(76, 2, null));
        PhotoChooserWebFragment page = webTab(activity, PhotoChooserPagerFragment.TAB_WEB);
        waitFor("recents", () -> page.recentAdapter.getItemCount() == 2);
        waitFor("the list", () -> page.recyclerView.getAdapter() != null);
        layout(activity);

        // The first recent row comes right after the divider.
        int first = page.recentDividerAdapter.getItemCount();
        RecyclerView.ViewHolder newest = page.recyclerView.findViewHolderForAdapterPosition(first);
        assertNotNull(newest);
        String pressed = page.recentAdapter.getItem(0).sourceUri;
        // The recents' order is read from the adapter, not assumed, and kept is whichever web URL
        // was not pressed.
        String kept = pressed.equals(urls[0]) ? urls[1] : urls[0];
        // A long press starts the pager's action mode and selects that recent.
        newest.itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoChooserPagerFragment pager = activity.getPagerFragment();
        assertNotNull(pager.actionMode);
        // canSelectMore is true while the action mode is open and false once it has closed.
        assertTrue(page.canSelectMore());

        // The delete action is looked up in the whole window, since the action mode's menu sits
        // outside the fragment's views.
        View delete = activity.getWindow().getDecorView().findViewById(R.id.delete);
        assertNotNull(delete);
        delete.performClick();
        // Deleting leaves only the recent that was not pressed and closes the action mode.
        waitFor("the recent removed", () -> page.recentAdapter.getItemCount() == 1);
        assertEquals(kept, page.recentAdapter.getItem(0).sourceUri);
        assertNull(pager.actionMode);
        assertFalse(page.canSelectMore());
    }
}
