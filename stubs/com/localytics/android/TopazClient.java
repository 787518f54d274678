// Stand-in for the Localytics/Topaz client (not served): counts sessions in its own preferences
// and records each event with the session header it would have sent.
package com.localytics.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopazClient {
    public static final List<String> received = new ArrayList<>();
    private static SharedPreferences prefs;
    private static SessionHeaderCreator headerCreator;

    public static boolean isInitialized() {
        return prefs != null;
    }

    public static void init(Activity activity, boolean singleActivity, SupportedPlatforms platform) {
        prefs = activity.getSharedPreferences("topaz", Context.MODE_PRIVATE);
        if (!prefs.contains("FIRST_INSTALL_APP_VERSION")) {
            long version = 0;
            try {
                version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            } catch (Exception ignored) {
            }
            prefs.edit().putString("FIRST_INSTALL_APP_VERSION", String.valueOf(version)).apply();
        }
        open();
    }

    public static void open() {
        int count = Integer.parseInt(prefs.getString("SESSION_COUNT", "0")) + 1;
        prefs.edit().putString("SESSION_COUNT", String.valueOf(count)).apply();
    }

    public static void close() {
    }

    public static void setSessionHeaderCreator(SessionHeaderCreator creator) {
        headerCreator = creator;
    }

    public static String getInfo(String name) {
        return prefs == null ? null : prefs.getString(name, null);
    }

    public static void tagEvent(String name) {
        tagEvent(name, null, null, 0);
    }

    public static void tagEvent(String name, Map<String, String> params) {
        tagEvent(name, params, null, 0);
    }

    public static void tagEvent(String name, Map<String, String> params, List<String> tags) {
        tagEvent(name, params, tags, 0);
    }

    /**
     * Tags and duration are dropped; the event and the header built now only go into received, and
     * nothing is sent anywhere.
     */
    public static synchronized void tagEvent(String name, Map<String, String> params, List<String> tags, long duration) {
        Map<String, String> header = headerCreator == null ? null : headerCreator.createHeader();
        received.add(name + (params == null ? "" : " " + params) + " header=" + header);
    }

    public static synchronized void tagScreen(String name) {
        received.add("screen " + name);
    }
}
