package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.norvenia.photolab.utils.Utils;

/**
 * Base of the app's started services: a start intent whose "service_action" is ACTION_CANCEL
 * asks the running job (named by its extras) to stop.
 */
public abstract class BaseService extends Service {

    public static final String EXTRA_SERVICE_ACTION = "service_action";
    public static final int ACTION_CANCEL = 2147483646;

    public static boolean isCancelRequest(Bundle args) {
        return args != null && args.getInt(EXTRA_SERVICE_ACTION, 0) == ACTION_CANCEL;
    }

    /**
     * Sends the cancel request of a session, only while the service runs, so that cancelling
     * never starts it.
     */
    public static void cancel(Context context, double sessionId, Class<? extends BaseService> serviceClass) {
        cancelWorker(context, sessionId, serviceClass);
    }

    public static void cancelWorker(Context context, double sessionId, Class<? extends BaseService> serviceClass) {
        if (Utils.isServiceRunning(context, serviceClass)) {
            Intent intent = new Intent(context, serviceClass);
            intent.putExtra("session_id", sessionId);
            intent.putExtra(EXTRA_SERVICE_ACTION, ACTION_CANCEL);
            Utils.startService(context, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
