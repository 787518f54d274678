package com.eldatec.libs.analytics;

import android.app.Activity;

import com.localytics.android.SessionHeaderCreator;
import com.localytics.android.SupportedPlatforms;
import com.localytics.android.TopazClient;

import java.util.List;
import java.util.Map;

/**
 * Analytics provider for Topaz services
 * //TODO: Should this be package default?
 */
public class TopazAnalytics implements AnalyticsProvider {

    private boolean singleActivity;
    private SupportedPlatforms platform;

    /**
     * Create Topaz Analytics
     * //TODO update javadoc
     * @param singleActivity    Whether the game runs in a single activity (Topaz specific)
     * @param platform          The platform that is supported
     */
    public TopazAnalytics(boolean singleActivity, SupportedPlatforms platform) {
        this.singleActivity = singleActivity;
        this.platform = platform;
    }

    @Override
    public void startSession(Activity activity) {
        // After the first init, later sessions only reopen the client; the header creator is
        // installed once.
        if (TopazClient.isInitialized()) {
            TopazClient.open();
        } else {
            TopazClient.init(activity, singleActivity, platform);
            // Set up header modifier
            TopazClient.setSessionHeaderCreator(new SessionHeaderCreator() {
                @Override
                public Map<String, String> createHeader() {
                    // Looked up on each header request, so it always uses the current singleton
                    // and its current header modifiers.
                    return AnalyticsManager.getInstance().createHeader();
                }
            });
        }
    }

    @Override
    public void endSession(Activity activity) {
        // Close Topaz
        TopazClient.close();
    }

    @Override
    public void sendEvent(String eventName) {
        TopazClient.tagEvent(eventName);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params) {
        TopazClient.tagEvent(eventName, params);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params, List<String> tags) {
        TopazClient.tagEvent(eventName, params, tags);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params, List<String> tags, long duration) {
        TopazClient.tagEvent(eventName, params, tags, duration);
    }

    @Override
    public void trackScreen(String screenName) {
        TopazClient.tagScreen(screenName);
    }

}
