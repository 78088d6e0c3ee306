package com.norvenia.stickers.utils.toast;

import android.widget.Toast;

/**
 * Kind of a toast; it sets how long the toast stays.
 */
public enum ToastType {
    MESSAGE(Toast.LENGTH_SHORT),
    TIP(Toast.LENGTH_LONG),
    ERROR(Toast.LENGTH_LONG);

    public final int duration;

    ToastType(int duration) {
        this.duration = duration;
    }
}
