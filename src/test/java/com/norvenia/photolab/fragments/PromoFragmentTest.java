/*
 * Checks the promo tab of the main screen against promos that the stub server serves for that tab.
 * setUp points the app at the server and clears the cached Settings. tearDown closes the screens,
 * clears Settings again and removes the tab's promo, so tests do not see each other's state.
 * openPromoTab launches the main screen, switches to the promo tab and returns its PromoFragment
 * once the tab's fragments are committed. Each test waits for the message view to hide as the sign
 * that loading is done, drains activities started at launch, then taps the action view and reads
 * what it started.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Native graphics mode makes bitmaps hold real pixels, which the red-pixel check reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoFragmentTest {
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is kept so tests can store images and set promos on it.
        server = Start.pointAtServer(app);
        Settings.sSettings = null;
    }

    @After
    public void tearDown() {
        Start.closeScreens();
        Settings.sSettings = null;
        server.promo.setPromo(MainTabsFragment.TAB_PROMO, null);
    }

    @Test
    public void thePromoTabShowsTheServersPromoAndOpensItsUrl() throws Exception {
        Map<String, String> promo = new HashMap<>();
        // A 32-pixel red PNG is stored on the stub server and its URL goes into the promo; pixel
        // (4, 4) must come back red after the tab decodes it.
        promo.put("image_url", server.storeFile(Start.png(Color.RED, 32), "image/png"));
        promo.put("url", "https://example.com/promo");
        server.promo.setPromo(MainTabsFragment.TAB_PROMO, promo);

        PromoFragment page = openPromoTab();
        Start.waitFor("the promo loaded", () -> page.messageView.getVisibility() == View.GONE);

        assertTrue(page.imageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) page.imageView.getDrawable()).getBitmap().getPixel(4, 4));
        assertEquals(ImageView.ScaleType.CENTER_CROP, page.imageView.getScaleType());
        // Activities that the main screen started on its own are drained first, so the next
        // started activity is the one the tap opened.
        drain();
        page.actionView.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/promo", view.getDataString());
    }

    @Test
    public void withoutAPromoTheTabShowsTheErrorIconAndTheButtonDoesNothing() throws Exception {
        PromoFragment page = openPromoTab();
        Start.waitFor("the promo loaded", () -> page.messageView.getVisibility() == View.GONE);

        // With no promo set, the tab falls back to the error drawable, centred rather than
        // cropped.
        assertEquals(ImageView.ScaleType.CENTER, page.imageView.getScaleType());
        assertEquals(R.drawable.ic_error_gray_large, shadowOf(page.imageView.getDrawable()).getCreatedFromResId());
        drain();
        page.actionView.performClick();
        // Null means the tap started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPackagePromoOpensTheStoreAndAProSkuStartsTheUnpaidPurchase() throws Exception {
        Map<String, String> promo = new HashMap<>();
        promo.put("image_url", server.storeFile(Start.png(Color.BLUE, 32), "image/png"));
        promo.put("url", "https://example.com/app");
        promo.put("package_name", "com.example.notinstalled");
        promo.put("pro_sku", "pro_sku_1");
        server.promo.setPromo(MainTabsFragment.TAB_PROMO, promo);

        PromoFragment page = openPromoTab();
        Start.waitFor("the promo loaded", () -> page.messageView.getVisibility() == View.GONE);
        drain();
        page.actionView.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package is not installed, so the tap opens a store page whose data names that
        // package.
        assertTrue(store.getDataString(), store.getDataString().contains("com.example.notinstalled"));

        // the pro sku goes first, once in-app purchase is on: it starts the purchase, which stays unpaid
        Settings.get(app).goProInAppEnable = true;
        // The flag is set on the object that Settings.get returns, and the page must read it when
        // tapped for this second click to behave differently.
        page.actionView.performClick();
        MainActivity main = (MainActivity) page.getActivity();
        assertTrue(main.mUpgrading);
        assertFalse(BillingWrapper.hasPro());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private PromoFragment openPromoTab() throws Exception {
        MainActivity main = (MainActivity) Start.track(Start.launch()).get();
        main.onNewIntent(MainActivity.createTabIntent(main, MainTabsFragment.TAB_PROMO));
        shadowOf(Looper.getMainLooper()).idle();
        MainTabsFragment tabs = (MainTabsFragment) main.getSupportFragmentManager().findFragmentByTag(MainTabsFragment.TAG);
        PromoFragment page = (PromoFragment) tabs.getChildFragmentManager()
                .findFragmentByTag(MainTabsFragment.TAG + R.id.tab_promo);
        assertNotNull(page);
        return page;
    }

    /**
     * Empties the queue of started activities; each getNextStartedActivity call removes one, and
     * the loop ends on null.
     */
    private void drain() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // activities the launch started
        }
    }
}
