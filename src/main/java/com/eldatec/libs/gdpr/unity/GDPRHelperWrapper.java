/*
 * Builds one GDPRHelper from an activity and exposes it to Unity through static methods. Init
 * registers callbacks that forward every consent change as a UnitySendMessage to the TARGET_CLASS
 * object. Booleans are sent as "true" or "false", and statuses as the enum constant's name. Init
 * must run first: the other methods dereference instance and throw NullPointerException until
 * then. Calling Init again replaces instance with a new helper built from the new activity.
 */
package com.eldatec.libs.gdpr.unity;

import android.app.Activity;

import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.gdpr.OnConsentResolvedCallback;
import com.eldatec.libs.gdpr.OnShouldAskForConsentListener;
import com.unity3d.player.UnityPlayer;

/** Wrapper with static fields/methods to access GDPR features from Unity.
 * NOTE: Class with only static methods used by Unity through JNI.
 */
public class GDPRHelperWrapper {
    public static final String TARGET_CLASS = "TFGGDPRHelperBinding";

    /** Null until Init runs; AnalyticsWrapper.Init needs it. */
    public static GDPRHelper instance;

    public static void Init(Activity activity) {
        GDPRHelper.Builder builder = new GDPRHelper.Builder(activity);
        builder.addListener(new OnShouldAskForConsentListener() {
            @Override
            public void shouldAskForConsentUpdated(boolean shouldAskForConsent) {
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "shouldAskForConsentUpdated", Boolean.toString(shouldAskForConsent));
            }

            @Override
            public void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus consentStatus) {
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "gdprConsentStatusUpdated", consentStatus.name());
            }
        });
        builder.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus consent) {
                UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsentResolved", consent.name());
            }
        });
        // Assigned only after the callbacks are added, so the built helper carries them.
        instance = builder.build();
    }

    public static boolean ShouldAskForConsent() {
        return instance.shouldAskForConsent();
    }

    public static String GetCurrentConsent() {
        // Returns the enum constant's name, the same text the callbacks send to Unity.
        return instance.getCurrentConsent().name();
    }

    public static void GrantConsent() {
        instance.grantConsent();
    }

    public static void RevokeConsent() {
        instance.revokeConsent();
    }
}
