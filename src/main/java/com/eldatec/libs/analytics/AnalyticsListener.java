package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * A listener that will fire when analytics events are posted
 *
 */
public class AnalyticsListener {

    /**
     * Called when analytics has started a session
     */
    public void onSessionStarted() {

    }

    /**
     * Called when the session ends
     */
    public void onSessionEnded() {

    }

    /**
     * Called when an event is posted using analytics. Called regardless of whether the event
     * can be sent at this point, or whether it'll be queued up.
     *
     * @param eventName The name of the event
     * @param params The params, may be null
     * @param isUnique true if this is a sendOnce event
     */
    public void onEventPosted(String eventName, Map<String, String> params, boolean isUnique) {

    }

}
