package com.eldatec.libs.analytics.unity;

import android.app.Activity;
import android.content.Context;

import com.localytics.android.Constants;
import com.eldatec.libs.analytics.AnalyticsEventModifier;
import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;

import java.util.Map;

/** Wrapper with static fields/methods to access Analytics features from Unity.
 * NOTE: Class with only static methods used by Unity through JNI.
 * WARNING: If any of these parameters or methods change, make sure to check the Unity-side API.
 */
public class AnalyticsWrapper {
    /**
     * The application context is stored, not the Activity, so the static field does not keep an
     * Activity alive.
     */
    private static Context context;
    /**
     * Null until Init runs; the methods below that use it throw if they are called before Init.
     */
    public static AnalyticsManager instance;
    /** Header values added to all analytics requests. */
    private static Map<String, String> header;
    /** Extra parameters to send within all the events. */
    private static Map<String, String> extraData;

    /**
     * Initializes Analytics helper class.
     * @param activity current activity.
     * @param flurryApiKey Flurry key.
     * @param preEnabled {@code true} to enable debug mode and logging.
     */
    public static void Init(final Activity activity, String flurryApiKey, boolean preEnabled) {
        context = activity.getApplicationContext();
        // The two modifiers read the static maps each time an event or request is built, so
        // SetHeader and SetExtraData take effect later without another Init.
        instance = AnalyticsManager.init(context, GDPRHelperWrapper.instance).withTopaz(true).withFlurry(flurryApiKey).withDebug(preEnabled)
                .withModifier(new AnalyticsEventModifier() {
                    @Override
                    public void editParameters(String eventName, Map<String, String> parameters) {
                        if (extraData != null) {
                            // Extra data is added after the event's own parameters, so a key that
                            // is in both takes the extra data value.
                            parameters.putAll(extraData);
                        }
                    }
                })
                .withModifier(new AnalyticsHeaderModifier() {
                    @Override
                    public void editHeader(Map<String, String> headers) {
                        if (header != null) {
                            headers.putAll(header);
                        }
                    }
                }).finishInit();
        // Attached after the manager is set, so the fragment's onStart finds it and opens a
        // session.
        AnalyticsFragment.attach(activity);

        // Enable logging in debug mode
        if (preEnabled) {
            Logger.setEnabled(true);
            Constants.IS_LOGGABLE = true;
        }
    }

    /**
     * Sends a log event.
     *
     * @param eventName the event's code name.
     * @param parametersValues type-value of parameters to be sent.
     * @param onlyOnce determines if the event is only allowed to be sent only once during entire game.
     */
    public static void LogEvent(String eventName, Map<String, String> parametersValues, boolean onlyOnce) {
        // With onlyOnce, the choice between sending and skipping is made by sendEventOnce.
        if (onlyOnce) {
            instance.sendEventOnce(eventName, parametersValues);
        } else {
            instance.sendEvent(eventName, parametersValues);
        }
    }

    /**
     * Tracks a screen.
     *
     * @param screenName the screen's code name to be tracked.
     */
    public static void TrackScreen(String screenName) {
        instance.trackScreen(screenName);
    }

    /**
     * Determines if it's the first run of the game.
     *
     * @return boolean indicating if it's the first run.
     */
    public static boolean IsFirstRun() {
        return AnalyticsInfoRetriever.isFirstRun(context);
    }

    /**
     * Determines if it's the first time the app is used in this user's device or is an re-installation (special case for first_start event).
     *
     * @return boolean indicating if it's a re-install user.
     */
    public static boolean IsReinstall() {
        // Inverted: a device that is not on its first install counts as a reinstall.
        return !AnalyticsInfoRetriever.isFirstInstall(context);
    }

    /**
     * Gets the date from which the user downloaded the app.
     *
     * @return the string representation for the date the app was downloaded.
     */
    public static String GetActivationDate() {
        return AnalyticsInfoRetriever.getActivationDate(context);
    }

    /**
     * Gets the total launches for the app.
     *
     * @return the total number of sessions.
     */
    public static int GetSessionCount() {
        // Falls back to "0" so a missing value parses to 0. A stored value that is not an integer
        // throws NumberFormatException.
        String sessionCount = instance.getInfo(AnalyticsInfo.SESSION_COUNT, "0");
        return Integer.valueOf(sessionCount);
    }

    /**
     * Gets the id for that specific install (first install).
     *
     * @return the install id to know the first factor of install (special case for first_start event).
     */
    public static String GetFirstInstallId() {
        return AnalyticsInfoRetriever.getFirstInstallId(context);
    }

    /**
     * Gets the app version when the app was installed by first time.
     *
     * @return the version code that the app had when installed for first time (special case for first_start event).
     */
    public static int GetFirstInstallAppVersion() {
        // Same fallback and parse as GetSessionCount: missing gives 0, and a value that is not
        // numeric throws.
        String appVersion = instance.getInfo(AnalyticsInfo.FIRST_INSTALL_APP_VERSION, "0");
        return Integer.valueOf(appVersion);
    }

    /**
     * Determines if the user's phone is rooted or not (special case for first_start event).
     *
     * @return always false; no root detection is performed.
     */
    public static boolean IsRooted() {
        return false;
    }

    /**
     * Sets the header values to send in all subsequent analytics requests.
     *
     * @param header the map representing the header to be sent.
     */
    public static void SetHeader(Map<String, String> header) {
        // The map is held by reference, so later changes made through it show up in the next
        // request.
        AnalyticsWrapper.header = header;
    }

    /**
     * Sets the extra data to send in all subsequent events.
     *
     * @param extraData the map representing the extra data to be sent.
     */
    public static void SetExtraData(Map<String, String> extraData) {
        // Held by reference like the header; pass null to stop adding extra data.
        AnalyticsWrapper.extraData = extraData;
    }
}
