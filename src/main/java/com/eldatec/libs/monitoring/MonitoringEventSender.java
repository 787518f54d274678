/*
 * Each send builds a fresh parameter map and forwards it through the AnalyticsManager singleton.
 * The enable flag starts on and can be switched at any time; while it is off, events are dropped
 * with a log line.
 */
package com.eldatec.libs.monitoring;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one component's monitoring events to analytics, as "[name] event" with the component's
 * version and extra data added to the parameters.
 */
public class MonitoringEventSender {
    private final String name;
    private final String version;
    private final Map<String, String> extraData;
    private boolean enable = true;

    MonitoringEventSender(String name, String version, Map<String, String> extraData) {
        this.name = name;
        this.version = version;
        this.extraData = extraData;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void send(String eventName) {
        send(eventName, null);
    }

    public void send(String eventName, Map<String, String> data) {
        if (!enable) {
            Logger.log(this, "Sender %s disabled, dropping %s", name, eventName);
            return;
        }
        // A new map per send, so neither extraData nor the caller's map is modified.
        Map<String, String> params = new HashMap<>();
        if (extraData != null) params.putAll(extraData);
        if (data != null) params.putAll(data);
        // Put last, so a "version" key in extraData or data is overwritten. Example: sender
        // "Monitoring" version "1" calling send("Crash", {exception=e}) sends "[Monitoring] Crash"
        // with {exception=e, version=1}.
        params.put("version", version);
        AnalyticsManager.getInstance().sendEvent("[" + name + "] " + eventName, params);
    }
}
