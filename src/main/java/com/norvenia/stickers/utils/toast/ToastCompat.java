package com.norvenia.stickers.utils.toast;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Wraps a Toast so that showing it after its window token went away (a known platform failure)
 * is logged instead of crashing the app.
 */
public class ToastCompat {

    private static final String TAG = UtilsCommon.getTag(ToastCompat.class);

    public final Toast toast;

    public ToastCompat(Toast toast) {
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    public void show() {
        try {
            toast.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "Toast not shown", e);
        }
    }

    public void cancel() {
        toast.cancel();
    }

    @SuppressWarnings("deprecation")
    public void setView(View view) {
        toast.setView(view);
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
