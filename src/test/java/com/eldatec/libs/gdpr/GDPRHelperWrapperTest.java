/*
 * Checks GDPRHelper directly and through its Unity wrapper. Consent is resolved only after the
 * advertising-id check on a worker thread, so both tests poll with waitFor instead of idling once.
 * The wrapper reports each status change as a UnityPlayer message, and GDPR location follows the
 * default Locale's country.
 */
package com.eldatec.libs.gdpr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GDPRHelperWrapperTest {

    /** Runs the main looper until the condition holds (the ad id is read on a worker thread). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; each round idles the main looper so
        // callbacks posted from the worker thread run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a timeout fails with this message instead of passing
        // silently.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    @Test
    public void wrapperResolvesConsentAndReportsChangesToUnity() throws Exception {
        // France is in the GDPR area, so only the limited-tracking result below explains why there
        // is nothing to ask.
        Locale.setDefault(Locale.FRANCE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // UnityPlayer.messages is static, so it is cleared to assert only on this test's messages.
        UnityPlayer.messages.clear();
        GDPRHelperWrapper.Init(activity);
        // No advertising id on this device: tracking counts as limited, so there is nothing to ask.
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("onConsentResolved")));
        assertFalse(GDPRHelperWrapper.ShouldAskForConsent());

        GDPRHelperWrapper.GrantConsent();
        assertEquals("Granted", GDPRHelperWrapper.GetCurrentConsent());
        GDPRHelperWrapper.RevokeConsent();
        assertEquals("NotGranted", GDPRHelperWrapper.GetCurrentConsent());
        // Each change is reported as a gdprConsentStatusUpdated call carrying the status name.
        assertTrue(UnityPlayer.messages.contains("TFGGDPRHelperBinding.gdprConsentStatusUpdated(Granted)"));
        assertTrue(UnityPlayer.messages.contains("TFGGDPRHelperBinding.gdprConsentStatusUpdated(NotGranted)"));
    }

    @Test
    public void consentIsNotApplicableUntilGivenAndCallbacksWaitForTheAdIdCheck() throws Exception {
        GDPRHelper helper = new GDPRHelper.Builder(Robolectric.buildActivity(Activity.class).setup().get()).build();
        // Revoked before any callback is added, so the status later resolved is NotGranted.
        helper.revokeConsent();
        final List<GDPRHelper.ConsentStatus> resolved = new ArrayList<>();
        helper.onActivityStart(Robolectric.buildActivity(Activity.class).setup().get());
        helper.addOnConsentResolvedCallback(new OnConsentResolvedCallback() {
            @Override
            public void onConsentResolved(GDPRHelper.ConsentStatus consent) {
                resolved.add(consent);
            }
        });
        // The callback is added after onActivityStart, and it still fires once the ad-id check
        // ends.
        waitFor(() -> !resolved.isEmpty());
        assertEquals(GDPRHelper.ConsentStatus.NotGranted, resolved.get(0));

        Locale.setDefault(Locale.US);
        // The US is outside the GDPR area and the UK inside; this test does not restore the
        // default Locale.
        assertFalse(helper.checkIfGDPRLocation());
        Locale.setDefault(Locale.UK);
        assertTrue(helper.checkIfGDPRLocation());
    }
}
