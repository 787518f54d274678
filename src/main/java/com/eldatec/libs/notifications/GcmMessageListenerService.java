/*
 * Turns an incoming GCM message into a notification. It loads the stored state and drops the
 * message when the config turns remote notifications off. It then picks a title and text from the
 * message bundle and builds a NotificationInfo. That info goes as JSON in a broadcast to
 * NotificationBroadcastReceiver, which handles it like a local notification. Any exception is
 * logged and the message is dropped.
 */
package com.eldatec.libs.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.eldatec.libs.core.Logger;

public class GcmMessageListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        try {
            Logger.log(this, "GCM message received; from=%s, data=%s", from, data);

            // Process the data and convert it into a notification info object
            NotificationState state = NotificationState.load(this);
            NotificationConfig config = state.getConfig();

            // Only a non-null config can stop the message at this check.
            if (config != null && !config.shouldShowRemoteNotifications()) {
                Logger.warn(this, "Won't show remote notification: feature disabled");
                return;
            }

            String text;
            String title = null;

            // When a title key exists, the text comes from subtitle, then body, then the title
            // itself. For example, title "Sale" with body "50% off" gives text "50% off".
            if (data.containsKey("title")) {
                title = data.getString("title");

                if (data.containsKey("subtitle")) {
                    text = data.getString("subtitle");
                } else if (data.containsKey("body")){
                    text = data.getString("body");
                } else {
                    text = title;
                }
            } else if (data.containsKey("notification")) {
                // Both values come from a nested "notification" bundle. If that key holds no
                // bundle, getBundle returns null and this line throws, which ends in the catch
                // below.
                title = data.getBundle("notification").getString("title");
                text = data.getBundle("notification").getString("body");
            } else {
                // With neither key present, title is still null, so the text is null as well.
                text = title;
            }

            NotificationInfo info = new NotificationInfo()
                    .withSmallIcon(config.getDefaultIcon())
                    .withTitle(title)
                    .withText(text)
                    .withRemote(true)
                    .withTargetMain(true);

            info.prepareForDisplay(state);

            // Now that the notification info is ready, proceed exactly as with a "normal" notification
            Intent displayIntent = new Intent(NotificationBroadcastReceiver.DISPLAY_ACTION);
            // The explicit class sends the broadcast straight to this app's receiver.
            displayIntent.setClass(this, NotificationBroadcastReceiver.class);

            // The receiver's display step copies the value stored under this same key, so the two
            // key strings must stay identical.
            displayIntent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());
            sendBroadcast(displayIntent);

        } catch (Exception e) {
            Logger.warn(this, "Can't show the GCM message", e);
        }
    }
}
