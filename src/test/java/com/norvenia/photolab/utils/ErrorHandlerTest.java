/*
 * Tests how ErrorHandler turns exceptions and failed Retrofit responses into messages, snackbars
 * and toasts on a real AboutActivityPortrait screen. screen points the app at the stub server and
 * sets up the activity; signIn stores a token so that unauthorized cases can be seen signing out.
 * assertLoginStarted checks that the login screen was started with NEW_TASK and CLEAR_TOP and that
 * the token is gone. finish destroys the screen and sets the static ErrorHandler.errorCount back
 * to 0, since the snackbar test raises it.
 */
package com.norvenia.photolab.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.photolab.Start;
import com.norvenia.photolab.activities.AboutActivity;
import com.norvenia.photolab.activities.portrait.AboutActivityPortrait;
import com.norvenia.photolab.activities.portrait.CompositionLoginActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.models.SocialProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * How the screens show errors: ErrorHandler as a screen calls it, on a screen with a snackbar
 * place.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    private ActivityController<AboutActivityPortrait> controller;

    private AboutActivity screen() throws Exception {
        Start.pointAtServer(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(AboutActivityPortrait.class,
                AboutActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup();
        return controller.get();
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // errorCount is static, so a value left by one test would carry into the next.
        ErrorHandler.errorCount = 0;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(AboutActivity activity) {
        CompositionAPI.AuthResult auth = new CompositionAPI.AuthResult();
        auth.token = "token";
        // Only the token's presence matters: assertLoginStarted checks hasToken afterwards.
        UserToken.setToken(activity, SocialProvider.Google, auth, null);
    }

    private static Response<Object> error(int code, String json) {
        // Builds a failed Retrofit response with the given status code and a JSON body.
        return Response.error(code, ResponseBody.create(MediaType.parse("application/json"), json));
    }

    private static void assertLoginStarted(AboutActivity activity) {
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CompositionLoginActivityPortrait.class.getName(), login.getComponent().getClassName());
        // Masks just these two flags, so any other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        assertFalse("signed out", UserToken.hasToken(activity));
    }

    @Test
    public void eachKindOfErrorGetsItsMessage() throws Exception {
        AboutActivity activity = screen();
        // The same IOException gives the connection message, or the refresh message when the last
        // argument is true.
        assertEquals("No internet connection", ErrorHandler.getErrorMessage(activity, new IOException("reset"), false));
        assertEquals("Could not refresh the content", ErrorHandler.getErrorMessage(activity, new IOException("reset"), true));
        // A FacebookException whose message names a disconnected network is reported as no
        // connection.
        assertEquals("No internet connection", ErrorHandler.getErrorMessage(activity,
                new FacebookException("net::ERR_INTERNET_DISCONNECTED"), false));
        // HttpException is shown as "Error: " followed by its code and message.
        assertEquals("Error: 500: boom", ErrorHandler.getErrorMessage(activity, new HttpException(500, "boom"), false));
        assertEquals("Illegal server answer", ErrorHandler.getErrorMessage(activity, new IllegalServerAnswer(), false));
        // A null context yields null instead of a message.
        assertNull(ErrorHandler.getErrorMessage(null, new IOException(), false));
        // None of these errors starts a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A refused token signs the user out and opens the login screen.
        signIn(activity);
        assertEquals("Error: Unauthorized", ErrorHandler.getErrorMessage(activity,
                new UnauthorizedResponse(error(401, "{\"error\":\"Unauthorized\"}")), false));
        assertLoginStarted(activity);
    }

    @Test
    public void anErrorOnAScreenIsASnackbarWithRetryElseAToast() throws Exception {
        AboutActivity activity = screen();
        List<View> retried = new ArrayList<>();
        // The retry callback receives the clicked view; each retry adds one entry to the list.
        ErrorHandler.showError(activity, new IOException("reset"), activity.getCoordinatorLayout(), retried::add, false);
        // One second of looper time lets the snackbar be added to the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View snackbar = findSnackbar(activity.getWindow().getDecorView());
        TextView text = snackbar.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No internet connection", text.getText().toString());
        // A shown snackbar counts as one error.
        assertEquals(1, ErrorHandler.errorCount);
        TextView action = snackbar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Retry", action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, retried.size());
        // Clicking Retry dismisses the snackbar and brings the count back to 0.
        assertEquals("the snackbar is gone", 0, ErrorHandler.errorCount);

        // Without a view to anchor to or a retry callback, the error is shown as a toast.
        ErrorHandler.showError(activity, new HttpException(404, "Not found"));
        assertEquals("Error: 404: Not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedResponseIsShownAndAnUnauthorizedOneSignsOut() throws Exception {
        AboutActivity activity = screen();
        // A successful response returns true and shows nothing.
        assertTrue(ErrorHandler.handleResponseError(activity, Response.success("ok")));
        assertNull(ShadowToast.getTextOfLatestToast());

        assertFalse(ErrorHandler.handleResponseError(activity, error(404, "{\"error\":\"Not found\"}")));
        // The toast joins the status code with the body's "error" field.
        assertEquals("404 Not found", ShadowToast.getTextOfLatestToast());
        assertFalse(ErrorHandler.handleResponseError(activity, error(500, "<html>")));
        // A body that is not JSON falls back to the response message, which Retrofit's
        // Response.error sets to "Response.error()".
        assertEquals("500 Response.error()", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        signIn(activity);
        // A 401 signs out and opens the login screen, even with an empty JSON body.
        assertFalse(ErrorHandler.handleResponseError(activity, error(401, "{}")));
        assertLoginStarted(activity);
    }

    /**
     * Searches the view tree depth-first and returns the first SnackbarLayout it finds, or null if
     * there is none.
     */
    private static View findSnackbar(View view) {
        if (view instanceof Snackbar.SnackbarLayout) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findSnackbar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
