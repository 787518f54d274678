package com.eldatec.libs.analytics;

/**
 * Notified when an analytics session starts and ends.
 */
public interface AnalyticsSessionListener {
    void onSessionStarted();

    void onSessionEnded();
}
