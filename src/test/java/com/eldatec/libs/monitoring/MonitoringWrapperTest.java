/*
 * Checks that monitoring events reach the TopazClient recorder through analytics, but only while
 * the sender is enabled. GDPR is set up before analytics, and analytics before
 * MonitoringWrapper.Init, because analytics creates monitoring and starts it with the session.
 */
package com.eldatec.libs.monitoring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.eldatec.libs.monitoring.unity.MonitoringWrapper;
import com.localytics.android.TopazClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MonitoringWrapperTest {

    @Test
    public void eventsGoToAnalyticsWhileTheSenderIsEnabled() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        GDPRHelperWrapper.Init(controller.get());
        // Analytics sets up monitoring and starts it with the session.
        AnalyticsWrapper.Init(controller.get(), null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops whatever analytics recorded during startup, so the count covers only the sends
        // below.
        TopazClient.received.clear();

        MonitoringWrapper.Init();
        MonitoringWrapper.send("crash_free");
        MonitoringWrapper.send("slow_frame", Collections.singletonMap("ms", "48"));
        MonitoringWrapper.SetEnable(false);
        assertFalse(MonitoringWrapper.IsEnable());
        // Sent while disabled, so it must be dropped, leaving two recorded events.
        MonitoringWrapper.send("dropped");
        MonitoringWrapper.SetEnable(true);
        controller.pause().stop();

        assertEquals(2, TopazClient.received.size());
        // Each event is prefixed "[Unity]" and has version=1.0.3 among its parameters.
        assertTrue(TopazClient.received.get(0).startsWith("[Unity] crash_free {version=1.0.3}"));
        // Map order is not fixed, so the pattern allows other parameters around ms=48.
        assertTrue(TopazClient.received.get(1).matches("\\[Unity\\] slow_frame \\{.*ms=48.*\\}.*"));
    }
}
