package com.norvenia.photolab.observers;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * A content observer that also hears the changes its own side notifies, on the main thread.
 */
public abstract class DeliverSelfContentObserver extends ContentObserver {

    public DeliverSelfContentObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }
}
