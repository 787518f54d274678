/*
 * The contract AnalyticsManager forwards to for each analytics service: activity-bound session
 * start and end, four event overloads that add params, tags and a duration in turn, and screen
 * tracking. It is package-private, so implementations must sit in this package.
 */
package com.eldatec.libs.analytics;

import android.app.Activity;

import java.util.List;
import java.util.Map;

/**
 * An analytics service that AnalyticsManager forwards sessions and events to.
 */
interface AnalyticsProvider {
    void startSession(Activity activity);

    void endSession(Activity activity);

    void sendEvent(String eventName);

    void sendEvent(String eventName, Map<String, String> params);

    void sendEvent(String eventName, Map<String, String> params, List<String> tags);

    void sendEvent(String eventName, Map<String, String> params, List<String> tags, long duration);

    void trackScreen(String screenName);
}
