/*
 * Turns failures into user-facing messages and shows them as a snackbar on a given view, or as a
 * toast otherwise. getErrorMessage maps exception types to text; for an UnauthorizedResponse it
 * also logs the user out and opens the login screen. handleResponseError does the same for
 * Retrofit responses, logging out on HTTP 401 and building its text from the status code and the
 * JSON error body. errorCount tracks snackbars currently on screen, and hideSnackbars posts an
 * event that subscribers use to dismiss theirs.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.facebook.FacebookException;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonParser;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.CompositionLoginActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class ErrorHandler {

    /**
     * Rises when a snackbar from showError is shown and falls when it is dismissed; toasts do not
     * change it.
     */
    public static int errorCount = 0;

    public static void showError(Context context, Throwable e, View view) {
        showError(context, e, view, null, false);
    }

    public static void showError(Context context, Throwable e) {
        showError(context, e, null, null, false);
    }

    /**
     * A null context or error returns right after logging and shows nothing.
     */
    public static void showError(Context context, Throwable e, View view, View.OnClickListener onRetryClickListener, boolean isSwipeRefreshLayout) {
        Log.e("Error", "", e);
        if (context == null || e == null) {
            return;
        }
        // Besides picking the text, getErrorMessage may log the user out and start the login
        // screen.
        String message = getErrorMessage(context, e, isSwipeRefreshLayout);

        if (view != null) {
            try {
                // LENGTH_INDEFINITE keeps the snackbar until it is dismissed, for example by the
                // retry action or a hide event.
                final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
                snackbar.addCallback(new Snackbar.Callback() {

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        --errorCount;
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        super.onShown(transientBottomBar);
                        ++errorCount;
                    }
                });
                if (onRetryClickListener != null) {
                    snackbar.setAction(R.string.mixes_error_retry, onRetryClickListener);
                    snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.about_link));
                }
                snackbar.show();
                // Returning here avoids a second toast; if building or showing the snackbar
                // throws, control falls through to the toast.
                return;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        Utils.showToast(context, message, ToastType.ERROR);
    }

    /**
     * Reads the "error" string from a JSON body such as {"error":"Bad token"}. No body, invalid
     * JSON or a missing key all give null. string() consumes the body, so a second call on the
     * same response also ends in null.
     */
    public static String extractErrorMessage(Response<?> response) {
        try {
            final ResponseBody errResp = response.errorBody();
            if (errResp != null) {
                final String errContent = errResp.string();
                return new JsonParser().parse(errContent).getAsJsonObject()
                        .get("error").getAsString();
            }
        } catch (Throwable e) {
            /*nop*/
        }

        return null;
    }

    public static String getErrorMessage(Context context, Throwable e, boolean isSwipeRefreshLayout) {
        Log.e("Error", "", e);
        if (context == null || e == null) {
            return null;
        }
        String message;
        // The order matters: IllegalServerAnswer comes first; any other IOException except
        // HttpException, or a FacebookException whose message reports a lost internet connection,
        // gets the connection text; anything else shows "Error: " plus the exception message.
        if (e instanceof IllegalServerAnswer) {
            //noinspection HardCodedStringLiteral
            message = "Illegal server answer";
        } else if (e instanceof IOException && !(e instanceof HttpException)
                || e instanceof FacebookException && "net::ERR_INTERNET_DISCONNECTED".equals(e.getMessage())) {
            // Pull-to-refresh screens get the refresh-content text instead of the generic
            // no-connection text.
            message = context.getString(isSwipeRefreshLayout ? R.string.mixes_error_refresh_content : R.string.no_connection);
        } else {
            //noinspection HardCodedStringLiteral
            message = "Error: " + e.getMessage();
        }
        // This is independent of the message chosen above, so the returned text is still shown
        // after the login screen opens.
        if (e instanceof UnauthorizedResponse) {
            RestClient.logout(context);

            Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Default, -1, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        return message;
    }

    public static boolean handleResponseError(Context context, Response<?> response) {
        // A successful response returns true even without a context.
        if (response.isSuccessful()) {
            return true;
        }
        if (context == null) {
            return false;
        }
        String message = buildErrorMessage(response);
        Utils.showToast(context, message, ToastType.ERROR);

        // The error toast is shown first, then a 401 logs the user out and opens the login screen
        // on a new task.
        if (response.code() == 401) {
            RestClient.logout(context);

            Intent intent = CompositionLoginActivity.createIntent(context, CompositionLoginActivity.From.Default, -1, false);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }

        return false;
    }

    public static String buildErrorMessage(Response<?> response) {
        String text = extractErrorMessage(response);
        // Example: a 404 with body {"error":"Not found"} gives "404 Not found"; with no usable
        // body it gives "404 " plus the HTTP reason phrase.
        text = response.code() + " " + (UtilsCommon.isEmpty(text) ? response.message() : text);
        Log.e("Error", text);
        return text;
    }

    public static void hideSnackbars() {
        // Only EventBus subscribers act on this event; with none registered, nothing is hidden.
        final HideSnackbarsEvent event = new HideSnackbarsEvent();
        EventBus.getDefault().post(event);
    }

    //region Events
    public static class HideSnackbarsEvent {
    }
    //endregion
}
