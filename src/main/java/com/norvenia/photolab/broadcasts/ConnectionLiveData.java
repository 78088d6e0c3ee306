package com.norvenia.photolab.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Whether the network is available, updated from connectivity broadcasts while observed.
 */
public class ConnectionLiveData extends LiveData<Boolean> {

    public final Context context;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast handed over at registration is the state onActive already set.
            if (isInitialStickyBroadcast()) return;
            setValue(UtilsCommon.isNetworkAvailable(ConnectionLiveData.this.context));
        }
    };

    public ConnectionLiveData(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onActive() {
        // Set again only when it changed while inactive, so that a return is no change.
        Boolean available = UtilsCommon.isNetworkAvailable(context);
        if (!available.equals(getValue())) setValue(available);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onInactive() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Runs onConnected on every connectivity change that leaves the network available, for the
     * owner's lifetime; the state at subscription time is not reported.
     */
    public static void observe(Context context, LifecycleOwner owner, final Runnable onConnected) {
        new ConnectionLiveData(context).observe(owner, new Observer<Boolean>() {
            public boolean first = true;

            @Override
            public void onChanged(Boolean connected) {
                if (first) {
                    first = false;
                    return;
                }
                if (connected != null && connected) {
                    onConnected.run();
                }
            }
        });
    }

    /**
     * Runs onReconnected only when the network comes back after it was seen lost.
     */
    public static void observeReconnect(Context context, LifecycleOwner owner, final Runnable onReconnected) {
        new ConnectionLiveData(context).observe(owner, new Observer<Boolean>() {
            public Boolean last;

            @Override
            public void onChanged(Boolean connected) {
                boolean now = connected != null && connected;
                if (now && last != null && !last) {
                    onReconnected.run();
                }
                last = now;
            }
        });
    }
}
