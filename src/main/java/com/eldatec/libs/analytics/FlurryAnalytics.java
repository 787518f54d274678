/*
 * Forwards the analytics manager's calls to the Flurry SDK. Starting a session registers a consent
 * callback with the GDPR helper. When that callback fires, the agent is built once and a Flurry
 * session opens, which sets isSessionOpen. Event, screen and end-session calls act only while that
 * flag is set, so they do nothing before the callback runs or after the session ends. SDK
 * exceptions are logged as warnings, not rethrown.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;

import java.util.List;
import java.util.Map;

/**
 * Analytics provider for Flurry services
 *
 */
class FlurryAnalytics implements AnalyticsProvider {

    private String apiKey;
    private boolean isSessionOpen;
    private GDPRHelper gdprHelper;
    /**
     * Keeps the agent from being built more than once across sessions. It is set only after build
     * returns, so a failed build is tried again on the next session.
     */
    private boolean isInitialized;

    public FlurryAnalytics(String apiKey, GDPRHelper gdprHelper) {
        this.apiKey = apiKey;
        this.gdprHelper = gdprHelper;
    }

    private synchronized void init(Activity activity) {
        if (!isInitialized) {
            // Logging follows the manager's debug flag, so the manager instance must already
            // exist; getInstance throws otherwise.
            new FlurryAgent.Builder()
                    .withLogEnabled(AnalyticsManager.getInstance().isDebug())
                    .withCaptureUncaughtExceptions(false)
                    .build(activity, apiKey);
            isInitialized = true;
        }
    }

    @Override
    public void startSession(final Activity activity) {
        gdprHelper.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus consentStatus) {
                try {
                    // Initialise and start the session once consent is resolved
                    FlurryAnalytics.this.init(activity);
                    FlurryAgent.onStartSession(activity);
                    // Set only after onStartSession returns; if init or onStartSession throws, the
                    // catch leaves the flag false.
                    isSessionOpen = true;

                } catch (Exception e) {
                    Logger.warn(this, e);
                }
            }
        });

    }

    @Override
    public void endSession(Activity activity) {
        try {
            if (isSessionOpen) {
                FlurryAgent.onEndSession(activity);
                // Cleared so that a second endSession with no new start does not call onEndSession
                // again.
                isSessionOpen = false;
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }
    }

    @Override
    public void sendEvent(String eventName) {
        try {
            if (isSessionOpen) {
                FlurryAgent.logEvent(eventName);
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params) {
        try {
            if (isSessionOpen) {
                FlurryAgent.logEvent(eventName, params);
            }
        } catch (Exception e) {
            Logger.warn(this, e);
        }
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params, List<String> tags) {
        // Tags are dropped; only the name and params reach Flurry.
        sendEvent(eventName, params);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params, List<String> tags, long duration) {
        sendEvent(eventName, params);
    }

    /**
     * The event is named after the screen and has no params.
     */
    @Override
    public void trackScreen(String screenName) {
        // Not supported in Flurry, use regular event call
        sendEvent(screenName);
    }

}
