/*
 * Shows one notification per queued job: enqueueWork queues an intent, and onHandleWork reads a
 * NotificationInfo back from the intent's JSON extra, builds a Notification, and posts it under a
 * short wake lock before setting the launcher badge. Building takes one of two paths. Without a
 * custom notification it uses the standard title and text layout, with optional colour, large icon
 * and big-picture style. With one, it fills RemoteViews layouts from a property list. Both paths
 * attach open and dismiss broadcasts that carry the info as JSON, and on Android O and later the
 * general channel is created before the notification is built.
 */
package com.eldatec.libs.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationDisplayService extends JobIntentService {

    /**
     * Default channel for general notifications
     */
    static final String CHANNEL_ID = "GENERAL_GAME_NOTIFICATIONS";
    /**
     * Static job id
     */
    static final int JOB_ID = 1001;

    /**
     * Every call uses the same JOB_ID, so all work shares one JobIntentService queue and is
     * handled one intent at a time on a background thread; that is why build() can download images
     * synchronously.
     */
    static void enqueueWork(Context context, Intent data) {
        enqueueWork(context, NotificationDisplayService.class, JOB_ID, data);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // fromIntent yields null when the intent, its extras or the JSON extra is missing, and
        // build() treats null like incomplete info, so such work is dropped after a warning.
        final NotificationInfo notificationInfo = NotificationInfo.fromIntent(intent);
        final Notification notification = build(notificationInfo);
        if (notification == null)
            return;

        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it on briefly after release, so a sleeping device lights up for the new
        // notification.
        final int wakeLockFlags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
        PowerManager.WakeLock wakeLock = pm.newWakeLock(wakeLockFlags, "NotificationWL");
        try {
            wakeLock.acquire();
            // Display notification
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The info id from prepareForDisplay is the notification id, so posting again with the
            // same id replaces the earlier notification instead of adding one.
            notificationManager.notify(notificationInfo.getId(), notification);
            // The badge is set to the fixed count 1, not to the number of notifications showing.
            ShortcutBadger.applyCount(this, 1);
        } finally {
            // Releasing in finally frees the lock even when notify or the badge call throws.
            wakeLock.release();
        }
    }

    @Nullable
    @WorkerThread
    private Notification build(NotificationInfo notificationInfo) {
        // The null check comes first so hasRequiredElements is never called on null; incomplete
        // info gives a warning and no notification.
        if (notificationInfo == null || !notificationInfo.hasRequiredElements()) {
            Logger.warn(this, "Couldn't build notification: missing required elements; info=%s", notificationInfo);
            return null;
        }

        // A custom notification takes precedence over the default fields; the builder is only
        // finished after the channel below exists.
        final NotificationCompat.Builder builder = notificationInfo.getCustomNotification() == null ?
                buildFromDefaultNotification(notificationInfo) : buildFromCustomNotification(notificationInfo);

        // The channel is created on every build; recreating an existing channel with the same id
        // does not duplicate it. Before O the channel id passed to NotificationCompat.Builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "General Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("General game notifications");

            final android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return builder.build();
    }

    /**
     * Standard layout path: title, text and icon come from the info, and the optional parts below
     * are added only when their values are present.
     */
    private NotificationCompat.Builder buildFromDefaultNotification(NotificationInfo notificationInfo) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(notificationInfo.getSmallIcon())
                .setContentTitle(notificationInfo.getTitle())
                .setContentText(notificationInfo.getText())
                .setContentIntent(createOpenIntent(notificationInfo))
                .setDeleteIntent(createDismissIntent(notificationInfo))
                .setTicker(notificationInfo.getTicker())
                .setPriority(notificationInfo.getPriority())
                .setVisibility(notificationInfo.getVisibility())
                .setAutoCancel(notificationInfo.isAutoCancel())
                .setGroup(notificationInfo.getGroup());

        // Null leaves the system's default accent colour.
        if (notificationInfo.getColorArgb() != null)
            builder.setColor(notificationInfo.getColorArgb());
        // A zero resource id means no large icon; a resource that fails to decode also leaves it
        // unset.
        if (notificationInfo.getLargeIcon() != 0) {
            final Bitmap bitmap = decodeLocalBitmap(notificationInfo.getLargeIcon());
            if (bitmap != null)
                builder.setLargeIcon(bitmap);
        }

        // A local big-picture resource wins over the URL, and the URL is used only when the
        // resource is null and the URL is non-empty. For example, resource null and URL "" gives
        // no big picture.
        Bitmap bigPicture = null;
        if (notificationInfo.getBigPicture() != null)
            bigPicture = decodeLocalBitmap(notificationInfo.getBigPicture());
        else if (!TextUtils.isEmpty(notificationInfo.getBigPictureUrl()))
            bigPicture = downloadAndDecodeBitmap(notificationInfo.getBigPictureUrl());

        // The style is applied only when a bitmap was actually obtained, so a failed download
        // still yields a plain notification.
        if (bigPicture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(bigPicture)
                    .setBigContentTitle(notificationInfo.getBigPictureTitle())
                    .setSummaryText(notificationInfo.getBigPictureText()));
        }
        return builder;
    }

    /**
     * Called only when getCustomNotification() is non-null. No title or text is set here, because
     * the content comes from the remote views.
     */
    private NotificationCompat.Builder buildFromCustomNotification(NotificationInfo notificationInfo) {
        final CustomNotification customNotification = notificationInfo.getCustomNotification();
        final RemoteViews remoteViews = new RemoteViews(customNotification.getPackageName(), customNotification.getRemoteViewId());
        bindDataToRemoteView(remoteViews, customNotification.getProperties());

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(notificationInfo.getSmallIcon())
                .setContentIntent(createOpenIntent(notificationInfo))
                .setDeleteIntent(createDismissIntent(notificationInfo))
                .setCustomContentView(remoteViews)
                .setTicker(notificationInfo.getTicker())
                .setPriority(notificationInfo.getPriority())
                .setVisibility(notificationInfo.getVisibility())
                .setAutoCancel(notificationInfo.isAutoCancel())
                .setGroup(notificationInfo.getGroup());

        // Create big remote view
        if (customNotification.getBigRemoteViewId() != 0) {
            // A zero big layout id means no expanded view; when one is given, the same property
            // list is bound to it as to the collapsed layout.
            final RemoteViews bigRemoteViews = new RemoteViews(customNotification.getPackageName(), customNotification.getBigRemoteViewId());
            bindDataToRemoteView(bigRemoteViews, customNotification.getProperties());

            builder.setCustomBigContentView(bigRemoteViews);
        }
        return builder;
    }

    /**
     * Applies each property as one RemoteViews call chosen by its type. Text and URL data must be
     * Strings, and colour and resource data go through parseDataAsInt. URL images are downloaded
     * here on the worker thread, and a failed download leaves that view unchanged.
     */
    private void bindDataToRemoteView(RemoteViews remoteViews, List<NotificationProperty> properties) {
        for (NotificationProperty property : properties) {
            final PropertyType type = property.getType();
            final int viewId = property.getViewId();
            switch (type) {
                case SET_TEXT:
                    remoteViews.setTextViewText(viewId, (String) property.getData());
                    break;
                case SET_TEXT_COLOR:
                    remoteViews.setTextColor(viewId, parseDataAsInt(property.getData()));
                    break;
                case IMAGE_VIEW_RESOURCE:
                    remoteViews.setImageViewResource(viewId, parseDataAsInt(property.getData()));
                    break;
                case IMAGE_VIEW_URL:
                    final String url = (String) property.getData();
                    final Bitmap bitmap = downloadAndDecodeBitmap(url);
                    if (bitmap != null)
                        remoteViews.setImageViewBitmap(viewId, bitmap);
                    break;
            }
        }
    }

    private int parseDataAsInt(Object data) {
        // Expects the data to be a Double, as a JSON number read into an Object value would be;
        // the fraction is dropped, so 3.0 gives 3.
        return ((Double) data).intValue();
    }

    /**
     * Returns null when the connection or read throws IOException, or when BitmapFactory cannot
     * decode the stream; the connection is disconnected in finally in every case.
     */
    @Nullable
    private Bitmap downloadAndDecodeBitmap(String url) {
        HttpURLConnection conn = null;
        final Bitmap bitmap;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
            Logger.warn(this, "Unable to download image", e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }

    @Nullable
    private Bitmap decodeLocalBitmap(int resourceId) {
        // BitmapFactory returns null when the resource cannot be decoded into a bitmap.
        return BitmapFactory.decodeResource(getResources(), resourceId);
    }

    /**
     * The info id is the request code, so each notification has its own PendingIntent.
     * FLAG_CANCEL_CURRENT replaces an earlier one with the same id and action, so the JSON extra
     * always matches the current info. The open and dismiss intents differ in action, so they do
     * not replace each other despite sharing the request code.
     */
    private PendingIntent createOpenIntent(NotificationInfo info) {
        Intent intent = new Intent("com.eldatec.libs.notifications.action.OPEN");
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.TAG, info.toJson());

        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Built like createOpenIntent but with the DISMISS action, so the receiver can tell a
     * swipe-away from a tap.
     */
    private PendingIntent createDismissIntent(NotificationInfo info) {
        Intent intent = new Intent("com.eldatec.libs.notifications.action.DISMISS");
        intent.setClass(this, NotificationBroadcastReceiver.class);
        intent.putExtra(NotificationInfo.TAG, info.toJson());

        return PendingIntent.getBroadcast(this, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
