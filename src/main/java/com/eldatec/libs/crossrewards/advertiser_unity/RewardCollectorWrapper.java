/*
 * Static front over a single RewardCollector. init creates the collector and sets its app id, and
 * every other call forwards to it, returning false or null instead when init has not run.
 */
package com.eldatec.libs.crossrewards.advertiser_unity;

import android.content.Context;

import com.eldatec.libs.crossrewards.advertiser.RewardCollector;

public class RewardCollectorWrapper {

    private static RewardCollector rewardCollector;

    public static void init(Context context, String appId) {
        // A repeated init replaces the collector; the new one restores the same preferences, so a
        // pending token or reward is kept.
        rewardCollector = new RewardCollector(context);
        rewardCollector.setAppId(appId);
    }

    public static void openAdvertisedApp(String advertisedAppBundle, String advertisedAppId) {
        if (rewardCollector == null) {
            return;
        }

        rewardCollector.openAdvertisedApp(advertisedAppBundle, advertisedAppId);
    }

    public static boolean tryCollect() {
        if (rewardCollector == null) {
            return false;
        }

        return rewardCollector.collect();
    }

    public static String getAdvertisedAppId() {
        if (rewardCollector == null) {
            return null;
        }

        return rewardCollector.getAdvertisedAppId();
    }
}
