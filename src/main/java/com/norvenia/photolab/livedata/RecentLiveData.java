/*
 * Exposes a list of RecentData rows as LiveData and re-reads them from RecentImageSource whenever
 * a content change is reported while someone observes. onActive registers the content observer and
 * runs a first query, and onInactive unregisters it, so changes are tracked only while active.
 * Each refresh runs queryTask on Utils.EXECUTOR. queryTask turns the cursor into RecentData
 * objects and posts the list with postValue from that background thread.
 */
package com.norvenia.photolab.livedata;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.observers.DeliverSelfContentObserver;
import com.norvenia.photolab.observers.RecentObserverWrapper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class RecentLiveData extends LiveData<List<RecentData>> {
    static {
        UtilsCommon.getTag(RecentLiveData.class);
    }

    public final RecentObserverWrapper observer;
    public final Context context;
    /**
     * Every query reads these afresh, so a new filter or limit applies from the next refresh
     * onward.
     */
    public String filter;
    public Integer limit;

    public RecentLiveData(Context context, String filter, Integer limit) {
        observer = new RecentObserverWrapper(new DeliverSelfContentObserver() {
            @Override
            public void onChange(boolean selfChange) {
                refresh();
            }
        });
        this.context = context;
        this.filter = filter;
        this.limit = limit;
    }

    @Override
    public void onActive() {
        observer.register(context);
        refresh();
    }

    @Override
    public void onInactive() {
        observer.unregister(context);
    }

    public final void refresh() {
        // Change notifications that arrive with no active observers are dropped, since onActive
        // runs a fresh query anyway when an observer returns.
        if (!hasActiveObservers()) {
            return;
        }
        // Don't block the main thread of the app.
        Utils.EXECUTOR.execute(queryTask);
    }

    public final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // The query call sits before the try, so only failures while reading rows are caught
            // and turned into an empty list. Once reading has started, the cursor is closed
            // whether it succeeds or fails.
            Cursor cursor = RecentImageSource.getInstance(context).query(filter, limit);
            try {
                List<RecentData> result = readRecentList(cursor);
                postValue(result);
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.logException(ex, context);
                postValue(new ArrayList<RecentData>());
            } finally {
                UtilsCommon.closeSilently(cursor);
            }
        }
    };

    private List<RecentData> readRecentList(Cursor cursor) {
        int count = cursor.getCount();
        List<RecentData> list = new ArrayList<>(count);
        if (count > 0 && cursor.moveToFirst()) {
            // Column positions are resolved once here and reused for every row, and a cursor with
            // no rows yields an empty list.
            ColumnIndex.RecentPublic index$Recent = ColumnIndex.RecentPublic.fromCursor(cursor);
            do {
                list.add(new RecentData(cursor, index$Recent));
            } while (cursor.moveToNext());
        }
        return list;
    }
}
