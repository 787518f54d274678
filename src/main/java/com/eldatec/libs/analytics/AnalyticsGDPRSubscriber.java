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
                    analytics.sendEvent("UserDataConsent", eventParams);
                }
            }
        });
    }

}
