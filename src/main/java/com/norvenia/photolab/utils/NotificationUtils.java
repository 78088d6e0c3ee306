/*
 * Creates Android notification channels on demand and builds notification builders bound to them.
 * ensureChannel returns false before Oreo; otherwise it reuses an existing channel or creates one.
 * A new channel gets high importance for "high", default for "push", and low with no sound or
 * vibration for any other id. createNotificationBuilder uses the channel id only when
 * ensureChannel succeeds. NotificationStatus, on Oreo and later, ensures the processing, sharing
 * and push channels exist through isChannelEnabled.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.norvenia.creepyartist.R;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

public class NotificationUtils {

    public static boolean ensureChannel(Context c, NotificationManager nm, String id, @StringRes int nameRes) {
        // False tells createNotificationBuilder to build without a channel id.
        if (!UtilsCommon.isOreoOrLater())
            return false;
        NotificationChannel channel = nm.getNotificationChannel(id);
        // An existing channel is returned unchanged, so the importance rules below affect only
        // newly created channels.
        if (channel != null)
            return true;
        final boolean highChannel = "high".equals(id);
        final boolean pushChannel = "push".equals(id);
        final int importance = highChannel ? NotificationManager.IMPORTANCE_HIGH
                : pushChannel ? NotificationManager.IMPORTANCE_DEFAULT
                : NotificationManager.IMPORTANCE_LOW;
        channel = new NotificationChannel(id, c.getString(nameRes), importance);
        // Only low-importance channels are silenced; "push" and "high" keep the system default
        // sound and vibration.
        if (!(pushChannel || highChannel))
            try {
                channel.setSound(null, null);
                channel.enableVibration(false);
            } catch (Throwable t) {
                t.printStackTrace();
                ShareHelper.reportException(t);
            }
        nm.createNotificationChannel(channel);
        return true;
    }

    public static NotificationCompat.Builder createSharingNotificationBuilder(Context context) {
        return createNotificationBuilder(context, "saving_and_sharing", R.string.share_notification_channel);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context c, String channelId, @StringRes int channelNameId) {
        NotificationCompat.Builder builder;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean createChannel = nm != null;
        if (createChannel) {
            createChannel = ensureChannel(c, nm, channelId, channelNameId);
        }
        if (createChannel) {
            builder = new NotificationCompat.Builder(c, channelId);
        } else {
            // Used before Oreo or when no NotificationManager is available.
            builder = new NotificationCompat.Builder(c, null);
        }

        return builder;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static class NotificationStatus {

        @SuppressLint("NewApi")
        public NotificationStatus(Context c) {
            NotificationManagerCompat.from(c).areNotificationsEnabled();
            if (UtilsCommon.isOreoOrLater()) {
                NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // Each channel is checked in its own try, so one failure does not stop the
                    // others.
                    try {
                        isChannelEnabled(c, manager, "processing", R.string.processing_notification_channel);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AnalyticsUtils.recordException(t, c);
                    }
                    try {
                        isChannelEnabled(c, manager, "saving_and_sharing", R.string.share_notification_channel);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AnalyticsUtils.recordException(t, c);
                    }
                    try {
                        isChannelEnabled(c, manager, "push", R.string.push_notification_channel);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        AnalyticsUtils.recordException(t, c);
                    }
                }
            }
        }

        public static Boolean isChannelEnabled(Context c, NotificationManager manager, String channelId,
                                               @StringRes int channelNameId) {
            // ensureChannel creates a missing channel first, so the lookup below finds it unless
            // creation failed.
            if (NotificationUtils.ensureChannel(c, manager, channelId, channelNameId)) {
                NotificationChannel channel = manager.getNotificationChannel(channelId);
                if (channel != null) {
                    // Example: a channel the user has blocked has IMPORTANCE_NONE and gives false;
                    // a low-importance channel still gives true.
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
            }
            // Null means the state is unknown: before Oreo, or when the channel cannot be found.
            return null;
        }
    }
}
