/*
 * Runs WebBannerPreloaderService against the banner part of the test server, checking what each
 * preload asks for and what it caches. setUp clears the Settings singleton, turns webProBanner on
 * and resets the service's started flag. Most tests call preloadBanner directly. The launch test
 * instead takes the service intent from the app start and handles it on the test thread. Request
 * counts on the server show whether a preload sent a HEAD alone or a HEAD followed by a GET.
 */
package com.norvenia.photolab.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebBannerPreloaderServiceTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointAtServer(app);
        // Cleared here and in tearDown so one test's settings changes do not carry into the next.
        Settings.sSettings = null;
        Settings.get(app).webProBanner = true;
        // Reset so the launch below starts the preloader even if an earlier test already did.
        WebBannerPreloaderService.started.set(false);
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        Settings.sSettings = null;
    }

    @Test
    public void theLaunchPreloadsEachPlacementPageFromTheBannerServer() throws Exception {
        String html = "<html><body>Pro for navdraw</body></html>";
        server.banner.setBanner("pre-navdraw", "b17", html);
        Settings.get(app).placementsPreloadOrder = new String[]{"pre-navdraw"};

        Start.track(Start.launch());
        Intent intent = OpeProcessorTest.nextStarted(app, WebBannerPreloaderService.class);
        WebBannerPreloaderService service = Robolectric.buildService(WebBannerPreloaderService.class, intent).create().get();
        // Called directly on the test thread, so the page is cached by the time it returns.
        service.onHandleIntent(intent);

        Banner banner = new Banner("pre-navdraw", app);
        Banner.BannerInfo info = banner.getBannerInfo(app);
        assertEquals("b17", info.id);
        assertEquals("placements", info.cacheFile.getParentFile().getName());
        assertEquals(info.etag + ".html", info.cacheFile.getName());
        assertEquals(html, new String(Files.readAllBytes(info.cacheFile.toPath()), StandardCharsets.UTF_8));
        assertTrue(banner.isActiveToShow(app));
        // The HEAD request names the placement it is for.
        Map<String, String> head = lastRequest();
        assertEquals("pre-navdraw", head.get("placement"));
    }

    @Test
    public void noBannerTurnsThePlacementOffAndAKnownEtagIsNotDownloadedAgain() throws Exception {
        Banner banner = new Banner("pre-204", app);
        WebBannerPreloaderService.preloadBanner(app, "pre-204");
        // With no banner set on the server, the preload switches the placement off and stores no
        // info.
        assertFalse(banner.isActiveToShow(app));
        assertNull(banner.getBannerInfo(app));

        server.banner.setBanner("pre-204", "b2", "<html>two</html>");
        int before = server.banner.getRequests().size();
        WebBannerPreloaderService.preloadBanner(app, "pre-204");
        assertEquals(before + 2, server.banner.getRequests().size()); // HEAD and GET
        assertTrue(banner.isActiveToShow(app));
        File cached = banner.getBannerInfo(app).cacheFile;
        assertTrue(cached.isFile());

        WebBannerPreloaderService.preloadBanner(app, "pre-204");
        assertEquals(before + 3, server.banner.getRequests().size()); // HEAD only
        assertEquals("b2", banner.getBannerInfo(app).id);
    }

    @Test
    public void theShownHistoryGoesWithTheNextHeadRequestAndKeepsTheLastTwenty() throws Exception {
        server.banner.setBanner("pre-history", "b3", "<html>three</html>");
        Banner banner = new Banner("pre-history", app);
        for (int i = 1; i <= 21; i++) {
            // Records 21 shown ids; only the newest twenty, id2 to id21, should go with the next
            // HEAD.
            banner.preloadNext(app, "id" + i);
        }
        WebBannerPreloaderService.preloadBanner(app, "pre-history");

        // Second to last, because the HEAD is followed by a GET for the new page.
        Map<String, String> head = server.banner.getRequests().get(server.banner.getRequests().size() - 2);
        assertEquals("pre-history", head.get("placement"));
        assertEquals("id2", head.get("already_shown[0]"));
        assertEquals("id21", head.get("already_shown[19]"));
        assertFalse(head.containsKey("already_shown[20]"));
    }

    @Test
    public void anInactivePlacementIsNotAsked() {
        // With the pro banner setting off, an ordinary placement sends no request at all.
        Settings.get(app).webProBanner = false;
        server.banner.setBanner("pre-off", "b4", "<html>four</html>");
        int before = server.banner.getRequests().size();
        WebBannerPreloaderService.preloadBanner(app, "pre-off");
        assertEquals(before, server.banner.getRequests().size());

        // the high-load placement is preloaded whatever the pro banner setting says
        server.banner.setBanner("highload", "h4", "<html>busy</html>");
        WebBannerPreloaderService.preloadBanner(app, "highload");
        assertEquals(before + 2, server.banner.getRequests().size());
    }

    /**
     * Query of the last preload's HEAD, valid only when that preload ended with a HEAD and a GET.
     */
    private Map<String, String> lastRequest() {
        List<Map<String, String>> requests = server.banner.getRequests();
        // the preloader's HEAD comes before its GET
        return requests.get(requests.size() - 2);
    }
}
