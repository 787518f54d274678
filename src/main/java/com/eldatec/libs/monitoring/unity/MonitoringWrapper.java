/*
 * Static facade around one shared event sender, which Init creates with a fixed source name and
 * version; the other methods pass enable toggling and event sends straight to that sender.
 */
package com.eldatec.libs.monitoring.unity;

import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;

import java.util.Map;

public class MonitoringWrapper {
    public static MonitoringEventSender sEventSender;

    /**
     * Must run before any other method here: until then sEventSender is null and every call on it
     * throws NullPointerException. Calling it again replaces the shared sender.
     */
    public static void Init() {
        sEventSender = Monitoring.getInstance().createSender("Unity", "1.0.3", null);
    }

    public static void SetEnable(boolean enable) {
        sEventSender.setEnable(enable);
    }

    public static boolean IsEnable() {
        return sEventSender.isEnable();
    }

    public static void send(String eventName, Map<String, String> data) {
        sEventSender.send(eventName, data);
    }

    public static void send(String eventName) {
        sEventSender.send(eventName);
    }
}
