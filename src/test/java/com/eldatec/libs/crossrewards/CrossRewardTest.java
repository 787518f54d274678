/*
 * Runs the cross-reward exchange inside one package, which plays both games. The advertiser's
 * RewardCollectorWrapper opens the advertised game, that game's CrossReward records a reward
 * request, and collecting it broadcasts the reward back so the advertiser can claim it once. The
 * second test covers the store path: when the advertised game is not installed, the link's
 * referrer reaches the advertised game through an INSTALL_REFERRER broadcast. Every broadcast is
 * followed by idling the main looper, and each test calls both init methods again before use.
 */
package com.eldatec.libs.crossrewards;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.eldatec.libs.crossrewards.advertised.CrossReward;
import com.eldatec.libs.crossrewards.advertised.ICrossRewardListener;
import com.eldatec.libs.crossrewards.advertiser_unity.RewardCollectorWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** Both games are this one package here: the advertiser opens it and the advertised answers. */
@RunWith(RobolectricTestRunner.class)
public class CrossRewardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAdvertiserCollectsTheRewardTheAdvertisedGameGives() {
        final AtomicInteger requests = new AtomicInteger();
        // This game is "advertised-id", its advertiser is "advertiser-id", and the advertiser's
        // package is this package, so rewards are sent back here.
        CrossReward advertised = CrossReward.init(app, "advertised-id", "advertiser-id", app.getPackageName(), new ICrossRewardListener() {
            @Override
            public void onRewardRequested() {
                requests.incrementAndGet();
            }
        });
        RewardCollectorWrapper.init(Robolectric.buildActivity(Activity.class).setup().get(), "advertiser-id");
        // Nothing has been opened or given yet, so there is nothing to collect.
        assertFalse(RewardCollectorWrapper.tryCollect());
        // A reward before any advertised game was opened is ignored.
        app.sendBroadcast(new Intent("com.eldatec.libs.crossrewards.advertiser.perform.GIVE_REWARD").setPackage(app.getPackageName())
                .putExtra("from", "advertised-id").putExtra("token", "abc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RewardCollectorWrapper.tryCollect());

        // The advertised game is installed: its launcher activity resolves.
        ResolveInfo launcher = new ResolveInfo();
        // A launcher entry for this package makes the advertised game count as installed, so
        // openAdvertisedApp launches it instead of going to the store.
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "com.eldatec.libs.billing.unity.BillingActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
        // Opening an installed advertised game makes it ask for a reward: requests goes to 1 and
        // the advertised side now holds a reward.
        RewardCollectorWrapper.openAdvertisedApp(app.getPackageName(), "advertised-id");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requests.get());
        assertTrue(advertised.getHasReward());
        // The collector remembers which advertised game it opened last.
        assertEquals("advertised-id", RewardCollectorWrapper.getAdvertisedAppId());

        // Collecting hands the reward to the advertiser and clears the advertised game's flag.
        advertised.collect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(advertised.getHasReward());
        // The reward is claimed exactly once: the second tryCollect finds nothing.
        assertTrue(RewardCollectorWrapper.tryCollect());
        assertFalse(RewardCollectorWrapper.tryCollect());
    }

    @Test
    public void theInstallReferrerGivesARewardOnlyFromTheAdvertiserAndEveryStoreLinkIsRewarded() {
        // A null listener is accepted; this test checks only getHasReward.
        CrossReward advertised = CrossReward.init(app, "advertised-id", "advertiser-id", app.getPackageName(), null);
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        // The referrer is URL-encoded ("%3D" is "=", "%26" is "&"); its utm_source names another
        // game, so no reward is given.
        app.sendBroadcast(install.putExtra("referrer", "utm_source%3Dsomeone-else%26token%3Dabc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(advertised.getHasReward());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardCollectorWrapper.init(activity, "advertiser-id");
        // Forty rounds check that every store link built carries a referrer that gives a reward,
        // not just some of them.
        for (int round = 0; round < 40; round++) {
            // Not installed: the store hands the link's referrer to the game once installed.
            RewardCollectorWrapper.openAdvertisedApp("com.example.advertised", "advertised-id");
            String query = shadowOf(activity).getNextStartedActivity().getData().getEncodedQuery();
            // The text after "referrer=" (9 characters) is passed as the referrer extra, as the
            // store would; putExtra overwrites the previous round's value in the same intent.
            app.sendBroadcast(install.putExtra("referrer", query.substring(query.indexOf("referrer=") + 9)));
            shadowOf(Looper.getMainLooper()).idle();
            advertised.collect();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("round " + round, RewardCollectorWrapper.tryCollect());
        }
    }
}
