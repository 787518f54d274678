/*
 * Keeps install facts in the shared preferences named by AnalyticsManager.SHARED_PREFERENCE_TAG: a
 * first-run flag, a random install id and an activation timestamp. Each one is created and written
 * the first time it is read, then reused. isFirstInstall compares the activation time with the
 * package's first install time. The date getters turn stored milliseconds into GMT text. The
 * last-access value is only read here; its key is package-visible and nothing in this class writes
 * it.
 */
package com.eldatec.libs.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Install information kept in the analytics shared preferences.
 */
public class AnalyticsInfoRetriever {
    static final String KEY_LAST_ACCESS = "last_access";
    private static final String KEY_FIRST_INSTALL_ID = "first_install_id";
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_FIRST_RUN_DONE = "first_run_done";

    /** Cached for the whole process, so every call made during the first run answers true. */
    private static Boolean firstRun;

    /**
     * The first call in a process stores the done flag, so the next process reads false.
     * Synchronized so two concurrent first calls cannot both read the unset static field.
     */
    public static synchronized boolean isFirstRun(Context context) {
        if (firstRun == null) {
            SharedPreferences prefs = prefs(context);
            firstRun = !prefs.getBoolean(KEY_FIRST_RUN_DONE, false);
            // apply writes in the background; this process keeps answering true from the cached
            // field either way.
            prefs.edit().putBoolean(KEY_FIRST_RUN_DONE, true).apply();
        }
        return firstRun;
    }

    /**
     * False when the stored activation predates this package's install time, which happens when
     * the preferences were restored from an earlier install.
     */
    public static boolean isFirstInstall(Context context) {
        long activation = getActivationMillis(context);
        // Example: preferences restored with activation 1000 on a package installed at 5000 give
        // 1000 >= 5000, which is false. If the package lookup throws, the call counts as a first
        // install.
        try {
            return activation >= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return true;
        }
    }

    public static String getActivationDate(Context context) {
        return format(getActivationMillis(context));
    }

    public static synchronized String getFirstInstallId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_FIRST_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_FIRST_INSTALL_ID, id).apply();
        }
        return id;
    }

    /** The start of the last analytics session, or null if none started yet. */
    public static String getLastAccessDate(Context context) {
        // Zero is the default and means the key was never written.
        long lastAccess = prefs(context).getLong(KEY_LAST_ACCESS, 0);
        return lastAccess == 0 ? null : format(lastAccess);
    }

    /**
     * Zero means unset, so the first caller stores the current time. Synchronized so concurrent
     * first calls store a single value.
     */
    private static synchronized long getActivationMillis(Context context) {
        SharedPreferences prefs = prefs(context);
        long activation = prefs.getLong(KEY_ACTIVATION, 0);
        if (activation == 0) {
            activation = System.currentTimeMillis();
            prefs.edit().putLong(KEY_ACTIVATION, activation).apply();
        }
        return activation;
    }

    private static String format(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and GMT makes the text the same in every device time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(new Date(millis));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AnalyticsManager.SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
    }
}
