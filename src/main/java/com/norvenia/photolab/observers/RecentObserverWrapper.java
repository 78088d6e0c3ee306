/*
 * Wraps one content observer with a flag, so repeated register or unregister calls reach the
 * content resolver only once per change of state and registration stays balanced.
 */
package com.norvenia.photolab.observers;

import android.content.Context;
import android.database.ContentObserver;

import com.norvenia.photolab.db.RecentImageSource;

/**
 * Registers an observer for changes of the recent table, at most once at a time.
 */
public class RecentObserverWrapper {

    public final ContentObserver observer;
    private boolean registered;

    public RecentObserverWrapper(ContentObserver observer) {
        this.observer = observer;
    }

    public void register(Context context) {
        if (registered) return;
        // Passing true also delivers changes to uris below RECENT_URI.
        context.getContentResolver().registerContentObserver(RecentImageSource.RECENT_URI, true, observer);
        registered = true;
    }

    public void unregister(Context context) {
        if (!registered) return;
        context.getContentResolver().unregisterContentObserver(observer);
        registered = false;
    }
}
