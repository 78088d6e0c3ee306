package com.norvenia.photolab.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import billing.BillingStore;

/**
 * Connects a screen to the store's billing service and reports whether pro was bought. The
 * service itself is a stand-in (stubs/billing) that answers unpaid.
 */
public class BillingWrapper {

    public interface OnSetupFinishedListener {
        default void onSetupFinished(boolean success) {
        }
    }

    public interface OnQueryInventoryListener {
        default void onQueryInventoryFinished(boolean hasPro) {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingWrapper() {
    }

    /**
     * Starts the setup and, once it succeeded, the inventory query; both listeners are called on
     * the main thread.
     */
    public BillingWrapper(Activity activity, boolean debug, final OnSetupFinishedListener setupListener,
                          final OnQueryInventoryListener queryListener) {
        handler.post(() -> {
            if (activity.isFinishing()) {
                return;
            }
            boolean available = BillingStore.isAvailable();
            if (setupListener != null) {
                setupListener.onSetupFinished(available);
            }
            if (available && queryListener != null) {
                queryListener.onQueryInventoryFinished(hasPro());
            }
        });
    }

    public static boolean hasPro() {
        return BillingStore.isPurchased();
    }
}
