/*
 * Publishes the ids of gallery images that have faces. While observed, it re-queries after every
 * change notified under FACES_URI. onActive registers the observer and loads at once; onInactive
 * unregisters it. Each query runs on Utils.EXECUTOR and posts its result; on failure it logs and
 * posts an empty array.
 */
package com.norvenia.photolab.livedata;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.norvenia.photolab.db.FacesSource;
import com.norvenia.photolab.observers.DeliverSelfContentObserver;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

/**
 * The ids of the gallery images with faces, queried again on every change of the faces table
 * while observed.
 */
public class FacesLiveData extends LiveData<long[]> {

    public final Context context;
    public final DeliverSelfContentObserver observer = new DeliverSelfContentObserver() {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    public FacesLiveData(Context context) {
        // Keeps the application context, since the LiveData may outlive any screen.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onActive() {
        // true also delivers changes for URIs below FACES_URI.
        context.getContentResolver().registerContentObserver(FacesSource.FACES_URI, true, observer);
        refresh();
    }

    @Override
    public void onInactive() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    public final void refresh() {
        // With nobody observing, no query is started.
        if (!hasActiveObservers()) {
            return;
        }
        Utils.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // postValue hands the array to the main thread, since this runs on the
                    // executor.
                    postValue(FacesSource.getInstance(context).getFaceImageIds());
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    AnalyticsUtils.logException(ex, context);
                    // An empty array still reaches the observers, so they are not left without a
                    // value.
                    postValue(new long[0]);
                }
            }
        });
    }
}
