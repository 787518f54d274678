/*
 * Creates named records of a notification being received, opened or dismissed. Each record has the
 * same four string parameters: code, combined message, current time and remote flag, all taken
 * from a NotificationInfo. The three factories differ only in the event name, and every timestamp
 * comes from one lazily created formatter set to GMT.
 */
package com.eldatec.libs.notifications;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * An event describing an interaction with a notification.
 */
class NotificationEvent {

    /**
     * Created on the first getWhen call and reused for every later event.
     */
    static SimpleDateFormat dateFormat;

    private String name;
    /**
     * Starts empty; the factories fill it through direct field access, and getParams hands out
     * this same map.
     */
    private Map<String, String> params = new HashMap<>();

    String getName() {
        return name;
    }

    Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "NotificationEvent[" +
                "name='" + name +
                ", params=" + params +
                ']';
    }

    /**
     * Message joins title and text with " - ", so title "Hi" and text "Go" give "Hi - Go", and a
     * null part shows as "null". Remote is stored as "true" or "false".
     */
    static NotificationEvent forDisplayEvent(@NonNull NotificationInfo info) {
        final NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.name = "NotificationReceived";
        notificationEvent.params.put("Id", info.getCode());
        notificationEvent.params.put("Message", info.getTitle() + " - " + info.getText());
        notificationEvent.params.put("When", getWhen());
        notificationEvent.params.put("Remote", String.valueOf(info.isRemote()));
        return notificationEvent;
    }

    static NotificationEvent forOpenEvent(@NonNull NotificationInfo info) {
        final NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.name = "NotificationAccepted";
        notificationEvent.params.put("Id", info.getCode());
        notificationEvent.params.put("Message", info.getTitle() + " - " + info.getText());
        notificationEvent.params.put("When", getWhen());
        notificationEvent.params.put("Remote", String.valueOf(info.isRemote()));
        return notificationEvent;
    }

    static NotificationEvent forDismissEvent(@NonNull NotificationInfo info) {
        final NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.name = "NotificationDismissed";
        notificationEvent.params.put("Id", info.getCode());
        notificationEvent.params.put("Message", info.getTitle() + " - " + info.getText());
        notificationEvent.params.put("When", getWhen());
        notificationEvent.params.put("Remote", String.valueOf(info.isRemote()));
        return notificationEvent;
    }

    /**
     * Formats the current moment as year-month-day and 24-hour time to the second in GMT, whatever
     * the device time zone, with US locale digits.
     */
    private static String getWhen() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return dateFormat.format(new Date());
    }
}
