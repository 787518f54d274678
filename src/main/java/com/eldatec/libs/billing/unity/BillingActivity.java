/*
 * Unity host activity that hands Android activity results to the billing manager once
 * BillingWrapper has created it, forwards new intents to Firebase's message forwarding service,
 * and quits any existing Unity player before creation. A result that arrives before billing is set
 * up is dropped; for request code 5621 it is also reported to analytics, capped by a counter kept
 * in private shared preferences.
 */
package com.eldatec.libs.billing.unity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

public class BillingActivity extends UnityPlayerActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s",
                requestCode, resultCode, data);

        // BillingWrapper.instance stays null until one of its Init methods has run, so early
        // results take the else branch.
        if (BillingWrapper.instance != null) {
            BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn(this, "Billing not initialized yet - ignoring activity result!");
            if (requestCode == 5621) {
                trackNullCheckHit(resultCode);
            }
        }
    }

    /**
     * Sends the event only while the stored counter is at most 50, so counter values 0 through 50
     * give at most 51 events while that preference file lasts. When no analytics instance exists
     * it returns without counting.
     */
    private void trackNullCheckHit(final int resultCode) {
        if (AnalyticsWrapper.instance == null) {
            return;
        }
        try {
            final SharedPreferences prefs = getSharedPreferences("_tmp_counter", MODE_PRIVATE);
            final int nullCheckCounter = prefs.getInt("nullCheckCounter", 0);
            if (nullCheckCounter <= 50) {
                final Map<String, String> customParameters = new HashMap<>();
                customParameters.put("resultCode", String.valueOf(resultCode));
                AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", customParameters);
            }
            // The counter is incremented even when no event is sent, and apply() writes it
            // asynchronously.
            prefs.edit().putInt("nullCheckCounter", nullCheckCounter + 1).apply();
        } catch (final Exception e) {
            Logger.warn(this, "Couldn't track null check hit");
        }
    }

    // FCM callback: forwards the intent to the Firebase message forwarding service
    @Override
    protected void onNewIntent(Intent intent) {
        Intent forwardIntent = new Intent(this, MessageForwardingService.class);
        forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardIntent.putExtras(intent);
        forwardIntent.setData(intent.getData());
        startService(forwardIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any player already held in the inherited field is quit and cleared before super.onCreate
        // runs, so the superclass starts from a null player.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
    }
}
