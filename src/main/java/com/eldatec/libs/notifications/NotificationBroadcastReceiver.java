/*
 * Routes notification intents by their action. Display, open and dismiss each add a matching
 * pending event to NotificationState and save it. Display also removes the stored schedule for the
 * notification and passes its JSON on to NotificationDisplayService, while open starts an
 * activity. Intents whose NotificationInfo cannot be rebuilt are logged and ignored.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.eldatec.libs.core.Logger;

/**
 * Listens for notification-related intents and triggers the appropriate actions when they occur
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * GcmMessageListenerService sends this action for remote messages. onReceive matches all three
     * action strings exactly.
     */
    static final String DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY";
    static final String DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS";
    static final String OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationInfo info = NotificationInfo.fromIntent(intent);

        if (info != null) {
            switch (intent.getAction()) {
                case DISPLAY_ACTION:
                    display(context, info, intent);
                    break;

                case OPEN_ACTION:
                    open(context, info);
                    break;

                case DISMISS_ACTION:
                    dismiss(context, info);
                    break;

                // An unrecognized action records no event and changes no state.
                default:
                    Logger.warn(this, "Unknown action: %s", intent.getAction());
            }
        } else {
            Logger.warn(this, "Null Notification info");
        }
    }

    private void display(Context context, @NonNull NotificationInfo info, Intent intent) {
        Logger.log(this, "Notification displayed: %s", info);

        // Add a display event to the pending events list
        NotificationState.load(context)
                .removeSchedule(info)
                .addPendingEvent(NotificationEvent.forDisplayEvent(info))
                .save();

        // Display push notification
        Intent displayIntent = new Intent();
        // Only the raw JSON string is forwarded, not the parsed info, so
        // NotificationDisplayService gets exactly what the broadcast carried.
        displayIntent.putExtra(
                "com.eldatec.libs.notifications.extra.notification_info",
                intent.getStringExtra("com.eldatec.libs.notifications.extra.notification_info"));

        NotificationDisplayService.enqueueWork(context, displayIntent);
    }

    private void open(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification opened: %s", info);
        String target;

        // Add an open event to the pending events list
        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forOpenEvent(info))
                .save();

        // Open the specified activity as a new task
        if (info.isTargetMain()) {
            target = NotificationActivity.class.getName();
        } else {
            target = info.getTargetActivity();
        }

        if (!TextUtils.isEmpty(target)) {
            Intent activitySpawn;

            try {
                // The target is loaded by its fully qualified class name. If the class is missing,
                // the error is logged and nothing starts, although the open event has already been
                // saved.
                Class<?> activityClass = Class.forName(target);
                activitySpawn = new Intent(context, activityClass);
            } catch (Exception e) {
                Logger.warn(this, "Unable to find target activity: " + target, e);
                return;
            }

            // CLEAR_TOP brings an existing instance of the target forward and clears the
            // activities above it. NEW_TASK is needed because a receiver's context is not an
            // activity.
            activitySpawn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activitySpawn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Restricts intent resolution to this app's own package.
            activitySpawn.setPackage(context.getPackageName());
            activitySpawn.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());

            try {
                // Failures to start, such as an activity not declared in the manifest, are logged
                // rather than thrown out of the receiver.
                context.startActivity(activitySpawn);
            } catch (Exception e) {
                Logger.warn(this, "No suitable activity to open", e);
            }
        } else {
            Logger.warn(this, "No target defined");
        }
    }

    /**
     * Dismissal only records the event; no notification or schedule is touched here.
     */
    private void dismiss(Context context, @NonNull NotificationInfo info) {
        Logger.log(this, "Notification dismissed: %s", info);

        // Add a dismiss event to the pending events list
        NotificationState.load(context)
                .addPendingEvent(NotificationEvent.forDismissEvent(info))
                .save();
    }
}
