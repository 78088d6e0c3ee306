/*
 * Robolectric tests that show the config alert through ConfigAlertDialogFragment.show on a
 * portrait about screen, then check what the dialog renders and what its buttons do. Each test
 * calls host() first, which points the application at the stub server and builds the activity, and
 * finish() tears that activity down afterwards. The main looper is idled by hand, so fragment
 * transactions and posted callbacks have run before each assertion. shown() idles and then looks
 * the fragment up by its TAG, and the tests use a null result to confirm the dialog has closed.
 */
package com.norvenia.photolab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.config.Alert;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Preview;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/**
 * The config alert, shown with ConfigAlertDialogFragment.show as its callers show it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigAlertDialogFragmentTest {

    /**
     * Stays null until host() runs, and finish() depends on that.
     */
    private ActivityController<AboutActivityPortrait> controller;
    /**
     * The stub server from pointAtServer; the first test stores the PNG bytes on it so the alert's
     * image URL resolves.
     */
    private StubServer server;

    /**
     * Points the application at the stub server before building the activity, then setup() takes
     * the activity through create, start and resume.
     */
    private AboutActivity host() throws Exception {
        server = Start.pointAtServer(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(AboutActivityPortrait.class,
                AboutActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup();
        return controller.get();
    }

    @After
    public void finish() {
        // A test that fails before calling host() leaves the controller null, so there is nothing
        // to destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * English is always set and German only when given: the first test passes a German title yet
     * expects "Saved", so the English entry is the one shown here.
     */
    private static LocalizedString text(String en, String de) {
        LocalizedString value = new LocalizedString();
        value.put("en", en);
        if (de != null) {
            value.put("de", de);
        }
        return value;
    }

    /**
     * Idles first so a pending commit or dismissal has landed; returns null when no fragment
     * carries the TAG.
     */
    private static ConfigAlertDialogFragment shown(AboutActivity activity) {
        idle();
        return (ConfigAlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConfigAlertDialogFragment.TAG);
    }

    @Test
    public void showsTheImageTextsAndButtonsAndOpensTheLink() throws Exception {
        AboutActivity activity = host();
        // An 8x6 red bitmap compressed to PNG gives real image bytes for the server to hand back;
        // the quality value has no effect on PNG output.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        Alert alert = new Alert();
        alert.title = text("Saved", "Gespeichert");
        // The %s is filled from show's last argument, so "3 items" yields "Added 3 items" as
        // asserted below.
        alert.message = text("Added %s", null);
        alert.buttonOk = text("Open", null);
        alert.buttonCancel = text("Later", null);
        // "#ff0000" parses to the same value as Color.RED, which the positive button's text colour
        // is compared with.
        alert.buttonOkTextColor = "#ff0000";
        alert.image = new Preview();
        alert.image.url = server.storeFile(png.toByteArray(), "image/png");
        alert.image.size = new Preview.Size();
        // The size is taken as dp: a width of 40 becomes dpToPx(40) on the image's layout params.
        alert.image.size.width = 40;
        alert.image.size.height = 30;
        LinkModel link = new LinkModel(1, "https://app.example/promo");

        // show returns true when it adds the dialog; after idling, a second call returns false
        // because one is already showing.
        assertTrue(ConfigAlertDialogFragment.show(activity, alert, link, false, "3 items"));
        idle();
        assertFalse("one at a time", ConfigAlertDialogFragment.show(activity, alert, link, false, "3 items"));
        ConfigAlertDialogFragment fragment = shown(activity);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());

        assertEquals("Saved", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Added 3 items", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Open", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(Color.RED, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());

        // The alert's own layout (the dialog's title bar has an icon view of the same id).
        View layout = (View) dialog.findViewById(android.R.id.text1).getParent();
        ImageView image = layout.findViewById(android.R.id.icon);
        // The progress view stays visible while the image loads and must end up GONE.
        View progress = layout.findViewById(android.R.id.progress);
        assertEquals(UtilsCommon.dpToPx(40), image.getLayoutParams().width);
        // The image comes over the network off the main thread, so the loop sleeps in real time
        // and idles the looper to deliver the result, giving up after 10 s and leaving the verdict
        // to the asserts.
        long deadline = System.currentTimeMillis() + 10000;
        while ((image.getDrawable() == null || progress.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull("the image is loaded from the server", image.getDrawable());
        assertEquals(View.GONE, progress.getVisibility());

        // OK with a cancel text present opens the link: an ACTION_VIEW intent carrying the URL
        // with no package set, after which the dialog is gone.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app.example/promo", opened.getDataString());
        assertNull("the link leaves the app", opened.getPackage());
        assertNull(shown(activity));
    }

    @Test
    public void theCustomButtonActsAsOkAndTheLinkNeedsACancelText() throws Exception {
        AboutActivity activity = host();
        Alert alert = new Alert();
        alert.title = text("Hi", null);
        alert.message = text("No image here", null);
        alert.buttonOk = text("Go", null);
        LinkModel link = new LinkModel(1, "https://app.example/promo");

        // true makes the layout's own button1 carry the OK text while the dialog's positive and
        // negative buttons are hidden; no buttonCancel is set.
        ConfigAlertDialogFragment.show(activity, alert, link, true, null);
        AlertDialog dialog = (AlertDialog) shown(activity).getDialog();
        View layout = (View) dialog.findViewById(android.R.id.text1).getParent();
        assertEquals(View.GONE, layout.findViewById(android.R.id.icon).getVisibility());
        assertEquals("No image here", ((TextView) dialog.findViewById(android.R.id.text1)).getText().toString());
        Button custom = dialog.findViewById(android.R.id.button1);
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals("Go", custom.getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // The custom button dismisses like OK, but because the alert has no cancel text, no
        // activity is started.
        custom.performClick();
        idle();
        assertNull("without a cancel text the link is not opened", shadowOf(activity).getNextStartedActivity());
        assertNull(shown(activity));

        // A fragment without its alert closes at once.
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ConfigAlertDialogFragment(), ConfigAlertDialogFragment.TAG).commit();
        idle();
        assertNull(shown(activity));
    }
}
