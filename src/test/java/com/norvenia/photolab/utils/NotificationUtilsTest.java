/*
 * Checks that NotificationUtils creates its channels with the expected names and importances, and
 * that a channel the user turned off reads as disabled without being created again. Every
 * assertion runs in one test against the Robolectric NotificationManager, so the final count
 * covers each channel made along the way.
 */
package com.norvenia.photolab.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.norvenia.creepyartist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notification channels the services post to.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void eachChannelIsMadeOnceWithItsImportance() {
        NotificationCompat.Builder builder = NotificationUtils.createSharingNotificationBuilder(context);
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification_download).build();
        assertEquals("saving_and_sharing", notification.getChannelId());
        NotificationChannel sharing = manager.getNotificationChannel("saving_and_sharing");
        assertEquals("Sharing", sharing.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, sharing.getImportance());
        // The sharing channel is registered without a sound.
        assertNull("quiet", sharing.getSound());

        // The status check makes the other channels; "push" may make a sound.
        new NotificationUtils.NotificationStatus(context);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("processing").getImportance());
        NotificationChannel push = manager.getNotificationChannel("push");
        assertEquals("News", push.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, push.getImportance());
        // A channel created through ensureChannel with the id "high" gets IMPORTANCE_HIGH.
        assertTrue(NotificationUtils.ensureChannel(context, manager, "high", R.string.push_notification_channel));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("high").getImportance());

        // A channel the user has turned off counts as disabled, and is not made again.
        NotificationChannel off = manager.getNotificationChannel("processing");
        off.setImportance(NotificationManager.IMPORTANCE_NONE);
        // Registering the channel again with IMPORTANCE_NONE is how the test imitates the user
        // turning it off.
        manager.createNotificationChannel(off);
        assertEquals(Boolean.FALSE, NotificationUtils.NotificationStatus.isChannelEnabled(context, manager,
                "processing", R.string.processing_notification_channel));
        // Four channels: saving_and_sharing, processing, push and high; the disabled check adds no
        // duplicate.
        assertEquals(4, shadowOf(manager).getNotificationChannels().size());
    }
}
