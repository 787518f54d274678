package com.eldatec.libs.monitoring;

import android.content.Context;

import androidx.annotation.Nullable;

import com.eldatec.libs.core.Logger;

import java.util.Map;

/**
 * Watches the app for crashes while a session is open and hands out event senders, whose events
 * go to analytics.
 */
public class Monitoring {
    private static Monitoring instance;
    private static Thread.UncaughtExceptionHandler previousHandler;
    /** Kept apart from previousHandler, which is null when the app had no handler of its own. */
    private static boolean watching;

    public static Builder init(Context context) {
        return new Builder(context);
    }

    public static Monitoring getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must call Monitoring.init(context) first");
        }
        return instance;
    }

    public MonitoringEventSender createSender(String name, String version, @Nullable Map<String, String> extraData) {
        return new MonitoringEventSender(name, version, extraData);
    }

    /** Starts reporting crashes as "Crash" events. */
    public static synchronized void onStart() {
        if (watching) return;
        watching = true;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        final MonitoringEventSender crashSender = getInstance().createSender("Monitoring", "1", null);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Logger.warn(Monitoring.class, "Uncaught exception", e);
                try {
                    crashSender.send("Crash", java.util.Collections.singletonMap("exception", String.valueOf(e)));
                } finally {
                    if (previousHandler != null) previousHandler.uncaughtException(thread, e);
                }
            }
        });
    }

    /** Stops reporting crashes. */
    public static synchronized void onStop() {
        if (!watching) return;
        watching = false;
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        previousHandler = null;
    }

    /** Takes what AnalyticsManager passes; monitoring needs neither: its output goes through Logger. */
    public static class Builder {
        Builder(Context context) {
        }

        public Builder withDebug(boolean debug) {
            return this;
        }

        public Monitoring build() {
            instance = new Monitoring();
            return instance;
        }
    }
}
