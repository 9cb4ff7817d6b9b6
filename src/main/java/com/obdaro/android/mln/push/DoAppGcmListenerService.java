/*
 * Handles each GCM message in order. It parses the message into a PushMessage, checks that type's
 * opt-in in preferences, records the title and rebuilds that type's notification from all unread
 * titles. Delivery to the running app is posted to the main looper, so PushModule is only used on
 * the main thread. Each type has a single notification slot, so a new message replaces the earlier
 * notification of its type. clearAllNotifications cancels every slot.
 */
package com.obdaro.android.mln.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.activity.RouterActivity;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.content.data.PushMessage;
import com.obdaro.android.mln.content.data.PushType;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Set;

import timber.log.Timber;

/**
 * Receives push messages: when the user allows the message's type, its title joins the unread
 * titles and the type's notification shows them; a loaded app also gets the message through
 * PushModule.
 */
public class DoAppGcmListenerService extends GcmListenerService {
    private static final String CHANNEL_ID = "push";
    /**
     * Notification ids are this base plus the type's ordinal. For example, WEATHER (ordinal 1)
     * gets 1001.
     */
    private static final int NOTIFICATION_ID_BASE = 1000;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The app clock's time is stored on the message and later becomes the timestamp of the
        // RouterActivity intent.
        final PushMessage message = PushMessage.fromData(data, MobileLocalNews.getClock().timestamp());
        Timber.d("Push from %s: %s", from, message);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // A disabled type is dropped whole: no unread title is stored, no notification is shown
        // and the loaded app isn't told.
        if (!Persistence.isPushEnabled(prefs, message.getType())) {
            return;
        }
        // The add runs before the read, so the set that is read back can include this message's
        // title.
        Persistence.addUnreadPushTitle(prefs, message.getType(), message.getTitle());
        notify(this, message, Persistence.getUnreadPushTitles(prefs, message.getType()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PushModule pushModule = MobileLocalNews.getPushModule();
                // With no module, or one that doesn't support push, the message is still notified
                // but not passed into the app.
                if (pushModule != null && pushModule.doesAppSupportPush()) {
                    pushModule.onPushMessage(message);
                }
            }
        });
    }

    private static void notify(Context context, PushMessage message, Set<String> unreadTitles) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Creating an existing channel again with the same
        // values changes nothing, so this runs for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new RouterActivity.IntentBuilder(message.getTimestamp())
                .setUri(message.getUri(), "Push open")
                .createIntent(context);
        // The request code is the type's ordinal, so each type keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the newest message's URI and timestamp into it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, message.getType().ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Adds one inbox line per unread title, in the set's iteration order.
        for (String title : unreadTitles) {
            style.addLine(title);
        }
        // The count comes from the set, so a repeated title counts once.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setNumber(unreadTitles.size())
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Each type always uses the same id, so this replaces that type's previous notification.
        manager.notify(notificationId(message.getType()), builder.build());
    }

    private static int notificationId(PushType type) {
        return NOTIFICATION_ID_BASE + type.ordinal();
    }

    /** Removes the push notifications of every type. */
    public static void clearAllNotifications(Context context) {
        // Uses the same ids as notify. The unread titles in preferences are left untouched.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (PushType type : PushType.values()) {
            manager.cancel(notificationId(type));
        }
    }
}
