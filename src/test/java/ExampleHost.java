/*
 * A Robolectric test that plays the game's side of the plugins. It builds the billing activity,
 * calls each wrapper in turn the way the game would, and prints what comes back instead of
 * asserting. Work the wrappers hand back to the main looper runs only when idle() drains it, so
 * each step that waits for an answer is followed by idle(). The order is consent before analytics,
 * then monitoring, billing, the reward collector, the automation broadcast receiver and the app
 * launcher.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.eldatec.libs.crossrewards.advertiser_unity.RewardCollectorWrapper;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;
import com.galtero.androidapollosdkplugin.AppLauncherUtils;
import com.lanrevel.androidbackdoorunity.Backdoor;
import com.localytics.android.TopazClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/**
 * Example host: does Unity's part and no more. Starts the game activity and calls the wrappers as
 * the game would, printing what comes back. Run with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Drains the main looper 50 times with 20 ms sleeps, about a second in all, so background
     * threads have time to post their results and those posts get run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void game() throws Exception {
        // setup() runs the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, "flurry-key", false);
        idle();
        System.out.println("ShouldAskForConsent = " + GDPRHelperWrapper.ShouldAskForConsent()
                + ", consent = " + GDPRHelperWrapper.GetCurrentConsent());
        AnalyticsWrapper.LogEvent("level_start", Collections.singletonMap("level", "1"), false);
        AnalyticsWrapper.TrackScreen("main_menu");
        System.out.println("first run = " + AnalyticsWrapper.IsFirstRun() + ", sessions = " + AnalyticsWrapper.GetSessionCount()
                + ", activation = " + AnalyticsWrapper.GetActivationDate() + ", install id = " + AnalyticsWrapper.GetFirstInstallId());

        MonitoringWrapper.Init();
        MonitoringWrapper.send("boot_time", Collections.singletonMap("ms", "850"));
        // received is a static list on TopazClient; printing it shows what the monitoring call
        // sent.
        System.out.println("Topaz received: " + TopazClient.received);

        BillingWrapper.Init(activity, "", new String[] {"gems"}, new String[0], false);
        idle();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        idle();
        System.out.println("paying user = " + BillingWrapper.IsPayingUser());

        RewardCollectorWrapper.init(activity, "example-game");
        RewardCollectorWrapper.openAdvertisedApp("com.example.other", "other-game");
        // The wrapper opens the advertised app with startActivity; the shadow hands back that
        // intent so its data can be printed.
        Intent market = shadowOf(activity).getNextStartedActivity();
        System.out.println("RewardCollector opened: " + market.getData() + "; reward = " + RewardCollectorWrapper.tryCollect());

        Backdoor.init(activity.getApplication(), activity, "Lib", "loadLevel", "Game", "addCoins");
        // The automation sends from the adb shell, which holds DUMP.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.DUMP");
        // Three calls are made: loadLevel with params "2", and systemInfo and the unknown name
        // nope with no params. Each result is logged under BACKDOOR_RESULT.
        for (String method : new String[] {"systemInfo", "loadLevel", "nope"}) {
            activity.sendBroadcast(new Intent("automation.backdoor").putExtra("method", method).putExtra("params", method.equals("loadLevel") ? "2" : null));
            // Drained after each send so each broadcast is delivered before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BACKDOOR_RESULT")) System.out.println("Backdoor: " + item.msg);

        AppLauncherUtils launcher = new AppLauncherUtils(activity);
        System.out.println("com.example.other installed = " + launcher.isAppInstalled("com.example.other"));
        launcher.launchApp("com.example.other");
        // Reads the intent that launchApp started and prints its target component.
        System.out.println("AppLauncher started: " + shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }
}
