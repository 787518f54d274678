/*
 * Robolectric tests for the analytics wrapper as the game calls it. Events logged before the
 * session starts wait in a queue and go out when the main looper runs: to TopazClient with the
 * header and extra data, and to FlurryAgent without the header. Install info is written on the
 * first launch and read back on the next. Listener events are not repeated across foreground
 * cycles or consent toggles. Both clients keep static received lists that the tests clear and
 * read, and each test calls GDPRHelperWrapper.Init before AnalyticsWrapper.Init.
 */
package com.eldatec.libs.analytics;

import static com.eldatec.libs.gdpr.GDPRHelperWrapperTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.flurry.android.FlurryAgent;
import com.localytics.android.TopazClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWrapperTest {

    /**
     * Builds a mutable one-entry map for params, extra data and the header.
     */
    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void eventsAreQueuedUntilTheSessionStartsAndReachBothProviders() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The received lists are static, so entries from earlier tests are dropped first.
        TopazClient.received.clear();
        FlurryAgent.received.clear();
        // Baseline for the last check: the count read from TopazClient if it is already
        // initialized in this process, else 0. The test expects exactly one more session.
        int sessions = TopazClient.isInitialized() ? Integer.parseInt(TopazClient.getInfo("SESSION_COUNT")) : 0;
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, "flurry-key", false);
        AnalyticsWrapper.SetExtraData(map("level", "3"));
        AnalyticsWrapper.SetHeader(map("player", "p1"));

        // The session fragment has not started yet: both events wait in the queue.
        AnalyticsWrapper.LogEvent("tutorial_done", map("step", "5"), true);
        AnalyticsWrapper.LogEvent("app_open", null, false);
        assertTrue(TopazClient.received.isEmpty());

        // Running the looper starts the session. The expected lines show params first, then merged
        // extra data, then the header, in logging order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tutorial_done {step=5, level=3} header={player=p1}", TopazClient.received.get(0));
        assertEquals("app_open {level=3} header={player=p1}", TopazClient.received.get(1));

        // Flurry opens its session once consent is resolved.
        waitFor(() -> FlurryAgent.received.size() > 0 || hasFlurrySession());
        AnalyticsWrapper.LogEvent("tutorial_done", map("step", "6"), true);
        AnalyticsWrapper.LogEvent("buy", Map.of("item", ""), false);
        AnalyticsWrapper.TrackScreen("shop");
        // Four, not five: the second tutorial_done is unique and was already sent, so only buy and
        // the screen are added to the two queued events.
        assertEquals(4, TopazClient.received.size());
        assertEquals("buy {level=3} header={player=p1}", TopazClient.received.get(2));
        assertEquals("screen shop", TopazClient.received.get(3));
        assertTrue(FlurryAgent.received.contains("buy {level=3}"));

        assertEquals(sessions + 1, AnalyticsWrapper.GetSessionCount());
        assertNotNull(AnalyticsInfoRetriever.getLastAccessDate(activity));
        // Pausing and stopping the activity ends the Flurry session, so the probe is no longer
        // recorded.
        controller.pause().stop();
        assertEquals(Boolean.FALSE, hasFlurrySession());
    }

    /**
     * Logs a probe event and removes it again. The result is true only if Flurry recorded it, and
     * the removal keeps the probe out of later checks.
     */
    private static boolean hasFlurrySession() {
        FlurryAgent.logEvent("probe");
        return FlurryAgent.received.remove("probe");
    }

    /** A new process: the first-run answer is cached per process. */
    private static Activity launch() throws Exception {
        // Clears the static firstRun cache through reflection, so the next Init computes it again
        // as a fresh process would.
        Field firstRun = AnalyticsInfoRetriever.class.getDeclaredField("firstRun");
        firstRun.setAccessible(true);
        firstRun.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, null, false);
        return activity;
    }

    @Test
    public void installInfoIsRecordedAtTheFirstLaunch() throws Exception {
        // The game asks nothing on its first launch.
        Activity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        String firstLaunch = AnalyticsInfoRetriever.getLastAccessDate(activity);
        String installId = AnalyticsWrapper.GetFirstInstallId();

        // Dates are kept to the second, so waiting more than a second makes the second launch's
        // time differ from the first.
        Thread.sleep(1100);
        launch();
        assertFalse(AnalyticsWrapper.IsFirstRun());
        // Recorded no later than the first launch's session start.
        assertTrue(AnalyticsWrapper.GetActivationDate().compareTo(firstLaunch) <= 0);
        // The fixed-width yyyy-MM-dd HH:mm:ss form also makes the compareTo above order by time.
        assertTrue(firstLaunch.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The same id and no reinstall show that the second launch read the stored install info
        // instead of writing new info.
        assertEquals(installId, AnalyticsWrapper.GetFirstInstallId());
        assertFalse(AnalyticsWrapper.IsReinstall());
    }

    @Test
    public void eachGrantAndEachQueuedEventIsReportedOnce() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        GDPRHelperWrapper.Init(controller.get());
        AnalyticsWrapper.Init(controller.get(), null, false);
        final List<String> posted = new ArrayList<>();
        // A listener on the wrapper's static instance collects every posted event.
        AnalyticsWrapper.instance.addListener(new AnalyticsListener() {
            @Override
            public void onEventPosted(String eventName, Map<String, String> params, boolean isUnique) {
                posted.add(eventName + " " + params);
            }
        });
        AnalyticsWrapper.LogEvent("app_open", null, false);
        // Two background/foreground cycles after the first session start.
        shadowOf(Looper.getMainLooper()).idle();
        // Two pause/stop/restart/resume cycles follow the first session start, and app_open must
        // not be posted again on them.
        for (int i = 0; i < 2; i++) {
            controller.pause().stop().restart().resume();
        }

        // Two revoke/grant pairs: each grant posts one consent event, and its expected params stay
        // the same whether extra data was set or cleared in between.
        GDPRHelperWrapper.RevokeConsent();
        AnalyticsWrapper.SetExtraData(map("ab", "A"));
        GDPRHelperWrapper.GrantConsent();
        AnalyticsWrapper.SetExtraData(null);
        GDPRHelperWrapper.RevokeConsent();
        GDPRHelperWrapper.GrantConsent();
        String consent = "UserDataConsent {type=AdvertisingIDForTargetedAds}";
        assertEquals(Arrays.asList("app_open null", consent, consent), posted);
    }
}
