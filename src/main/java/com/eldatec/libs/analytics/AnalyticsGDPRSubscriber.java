package com.eldatec.libs.analytics;

import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Will subscribe an event for user consent here
 *
 */
public class AnalyticsGDPRSubscriber {

    /**
     * Subscribe to gdpr changes
     */
    public static void subscribe(final AnalyticsManager analytics, GDPRHelper gdprHelper) {
        // The same map instance is passed on every Granted callback, so any event modifier that
        // edits parameters in place changes what later consent events carry.
        final Map<String, String> eventParams = new HashMap<>();
        eventParams.put("type", "AdvertisingIDForTargetedAds");

        // Add the analytics listener
        gdprHelper.addListener(new OnShouldAskForConsentListener() {
            @Override
            public void shouldAskForConsentUpdated(boolean shouldAsk) {
            }

            @Override
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status) {
                // Only log an event if the user has granted their consent
                if (status == GDPRHelper.ConsentStatus.Granted) {
                    // Fires on every Granted update, and startSession subscribes again on each
                    // first-level session start, so one grant can produce several events once
                    // several listeners are registered.
                    analytics.sendEvent("UserDataConsent", eventParams);
                }
            }
        });
    }

}
