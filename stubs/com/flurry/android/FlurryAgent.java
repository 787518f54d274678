// Stand-in for the Flurry SDK (not served): records what it receives while a session is open.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static final List<String> received = new ArrayList<>();
    private static String apiKey;
    private static boolean sessionOpen;

    public static void onStartSession(Context context) {
        if (apiKey == null) throw new IllegalStateException("FlurryAgent is not built");
        sessionOpen = true;
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> params) {
        if (sessionOpen) received.add(eventName + (params == null ? "" : " " + params));
    }

    public static class Builder {
        /**
         * The flag is ignored here, unlike Flurry's builder, which switches SDK logging on or off.
         */
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
        }
    }
}
