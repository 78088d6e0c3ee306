/*
 * Recognizes action uris (scheme "action", with the host as the action name) and hands them to
 * ActionProcessor implementations. A caller can test a url with isActionUri or pass it straight to
 * processAction. That method returns false for anything that is not an action uri, otherwise asks
 * the processor, and logs a warning when the processor declines. MultiActionProcessor chains
 * processors so one uri is offered in turn to the open-url, purchase, analytics and neuro portrait
 * handlers; each returns false for names it does not own, so the chain moves on.
 * OpenUrlEventProcessor reports failures through ActionCallBack yet still returns true, so a
 * failed open-url is not offered to later processors.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Web banners talk to the app through action uris, which the web views do not load but hand to
 * an ActionProcessor: action://NAME?PARAMS, for example action://close or
 * action://open-url?url=https%3A%2F%2Fexample.com.
 */
public class WebActionUriParser {

    private static final String TAG = UtilsCommon.getTag(WebActionUriParser.class);

    public static final String ACTION_SCHEME = "action";

    public interface ActionProcessor {
        /** Returns true when the action was handled. */
        boolean processAction(String action, Uri uri);
    }

    /** Told when an action could not be carried out. */
    public interface ActionCallBack {
        /**
         * code names the action that failed (here "open-url"); exception is null when nothing was
         * thrown, e.g. when the url parameter is missing.
         */
        void onLoadError(Uri uri, String code, String message, Throwable exception);
    }

    public static boolean isActionUri(String url) {
        // Null or empty strings are rejected before parsing.
        return !TextUtils.isEmpty(url) && isActionUri(Uri.parse(url));
    }

    public static boolean isActionUri(Uri uri) {
        // The host carries the action name, so any other scheme is rejected, and so is an opaque
        // form such as action:close, whose host is null.
        return uri != null && ACTION_SCHEME.equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean processAction(String url, ActionProcessor processor) {
        return !TextUtils.isEmpty(url) && processAction(Uri.parse(url), processor);
    }

    public static boolean processAction(Uri uri, ActionProcessor processor) {
        // Anything that is not an action uri returns false without reaching the processor, so
        // callers can pass every url and load it normally on false.
        if (!isActionUri(uri)) {
            return false;
        }
        String action = uri.getHost();
        // The processor must be non-null; isActionUri has already guaranteed a non-empty action
        // name.
        boolean handled = processor.processAction(action, uri);
        if (!handled) {
            Log.w(TAG, "Unhandled action: " + uri);
        }
        return handled;
    }

    /** Offers the action to each processor in turn until one handles it. */
    public static class MultiActionProcessor implements ActionProcessor {
        /**
         * Order matters: the first processor that returns true ends the search, so an earlier
         * entry wins when two claim the same name.
         */
        private final ActionProcessor[] processors;

        public MultiActionProcessor(ActionProcessor... processors) {
            this.processors = processors;
        }

        @Override
        public boolean processAction(String action, Uri uri) {
            for (ActionProcessor processor : processors) {
                // Null entries are skipped, so optional processors can be passed as null.
                if (processor != null && processor.processAction(action, uri)) {
                    return true;
                }
            }
            // Also reached for an empty array, so an empty chain handles nothing.
            return false;
        }
    }

    /** open-url?url=...: opens the url in the app that handles it. */
    public static class OpenUrlEventProcessor implements ActionProcessor {
        private final Context context;
        private final ActionCallBack callBack;

        public OpenUrlEventProcessor(Context context, ActionCallBack callBack) {
            this.context = context;
            this.callBack = callBack;
        }

        @Override
        public boolean processAction(String action, Uri uri) {
            // Other names return false so a MultiActionProcessor moves on to the next processor.
            if (!"open-url".equals(action)) {
                return false;
            }
            String url = uri.getQueryParameter("url");
            // A missing url or context still counts as handled after the error callback, so no
            // later processor tries the uri; callBack must be non-null here.
            if (TextUtils.isEmpty(url) || context == null) {
                callBack.onLoadError(uri, "open-url", "no url", null);
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                callBack.onLoadError(uri, "open-url", "no app for " + url, e);
            }
            return true;
        }
    }

    /**
     * buy?screen=..., ultimate-pro?screen=... and restore?product=...: the purchase flows of the
     * banner's screen. While a purchase is in progress further requests are taken but ignored.
     */
    public abstract static class ActivitySubscriptionAndPurchaseActionProcessor implements ActionProcessor {
        public final String placementResultId;
        public final String placement;

        public ActivitySubscriptionAndPurchaseActionProcessor(String placementResultId, String placement) {
            this.placementResultId = placementResultId;
            this.placement = placement;
        }

        /** The screen that runs the purchase, or null when it is gone. */
        public abstract BaseActivity getActivity();

        @Override
        public boolean processAction(String action, Uri uri) {
            switch (action) {
                case "buy":
                    // While an upgrade runs, the tap is answered true without starting another
                    // flow, so it is consumed rather than passed on to later processors.
                    return isProcessing() || onBuy(uri.getQueryParameter("screen"));
                case "ultimate-pro":
                    return isProcessing() || onUltimatePro(uri.getQueryParameter("screen"));
                case "restore":
                    return isProcessing() || onRestore(uri.getQueryParameter("product"));
                default:
                    return false;
            }
        }

        public boolean isProcessing() {
            BaseActivity activity = getActivity();
            // No activity means nothing can be in progress, so the request goes on to onBuy,
            // onUltimatePro or onRestore.
            return activity != null && activity.mUpgrading;
        }

        public boolean onBuy(String screen) {
            BaseActivity activity = getActivity();
            if (activity == null) {
                // False lets processAction log the action as unhandled when the screen is gone.
                return false;
            }
            activity.startInAppUpgrade(placementResultId, screen);
            return true;
        }

        public boolean onUltimatePro(String screen) {
            BaseActivity activity = getActivity();
            if (activity == null) {
                return false;
            }
            activity.startProUpgrade(placementResultId, screen, placement);
            return true;
        }

        public boolean onRestore(String product) {
            BaseActivity activity = getActivity();
            if (activity == null) {
                return false;
            }
            activity.queryInventory();
            return true;
        }
    }

    /** analytics?name=...: logs the banner's own event. */
    public static class NativeAnalyticsEventProcessor implements ActionProcessor {
        private final Context context;
        private final String placement;

        public NativeAnalyticsEventProcessor(Context context, String placement) {
            // Only the application context is kept, so the processor holds no reference to the
            // banner's activity; the passed context must be non-null.
            this.context = context.getApplicationContext();
            this.placement = placement;
        }

        @Override
        public boolean processAction(String action, Uri uri) {
            if (!"analytics".equals(action)) {
                return false;
            }
            String name = uri.getQueryParameter("name");
            // An empty or missing name logs nothing, but the action is still reported as handled.
            if (!TextUtils.isEmpty(name)) {
                AnalyticsEvent.webBannerAction(context, name, uri.getQueryParameter("banner_id"), placement, null);
            }
            return true;
        }
    }

    /**
     * neuro-portrait: opens the photo chooser of the neuro portrait. The lock keeps a double tap
     * from starting it twice.
     */
    public abstract static class NeuroPortraitActionProcessor implements ActionProcessor {
        public final Activity activity;
        public final String placement;

        public NeuroPortraitActionProcessor(Activity activity, String placement) {
            this.activity = activity;
            this.placement = placement;
        }

        public abstract boolean isActionLocked();

        public abstract void lockAction();

        @Override
        public boolean processAction(String action, Uri uri) {
            if (!"neuro-portrait".equals(action)) {
                return false;
            }
            // The lock is taken before the chooser starts, so a second tap while it is held
            // returns true without opening the chooser again.
            if (!isActionLocked()) {
                lockAction();
                startProcessing();
            }
            return true;
        }

        public void startProcessing() {
            // When UtilsCommon.isDead reports the activity, nothing is started, yet processAction
            // still reports the action as handled.
            if (!UtilsCommon.isDead(activity)) {
                activity.startActivity(NeuroPortraitHelper.builtPhotoChooserIntent(activity, false));
            }
        }
    }
}
