/*
 * Builds toasts without showing them, taking the duration from a ToastType and the text either
 * directly or from a string resource. Both resource overloads resolve the text through the context
 * and end in the text overload. That overload hands off to ToastCompat.makeText. Also declares the
 * interface a screen implements to supply a CoordinatorLayout for snackbars.
 */
package com.norvenia.stickers.utils.toast;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ToastUtils {

    /**
     * A screen that can host snackbars.
     */
    public interface SnackbarParentViewProvider {
        CoordinatorLayout getSnackbarParentView();
    }

    /**
     * Builds (does not show) a toast of the given type.
     */
    public static ToastCompat makeText(Context context, CharSequence text, ToastType type) {
        return ToastCompat.makeText(context, text, type.duration);
    }

    public static ToastCompat makeText(Context context, @StringRes int textId, ToastType type) {
        return makeText(context, context.getText(textId), type);
    }

    /**
     * Same result as the resource makeText, under another name.
     */
    public static ToastCompat makeToast(Context context, @StringRes int textId, ToastType type) {
        return makeText(context, textId, type);
    }
}
