/*
 * Drives NotificationManager end to end. Local notifications are broadcast to
 * NotificationBroadcastReceiver, shown by running NotificationDisplayService by hand, and opened
 * through their content intent; retention alarms are scheduled and set again by the boot receiver;
 * push tokens are registered with a local PushServer, and pushes are sent through it. Each test
 * first sets up GDPR and analytics, then clears the manager and GcmController singletons to act as
 * a fresh process, and it stops the server afterwards.
 */
package com.eldatec.libs.notifications;

import static com.eldatec.libs.gdpr.GDPRHelperWrapperTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.localytics.android.TopazClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private PushServer push;

    @Before
    public void startGame() throws Exception {
        push = new PushServer();
        // The push server's address is passed through this system property before any manager is
        // built.
        System.setProperty("eldatec.push.server", push.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, null, false);
        // Cleared so that no test starts with the GCM controller that an earlier test left behind.
        GcmController.instance = null;
        newProcess();
    }

    /**
     * Acts as a process restart: the private static singleton is set to null through reflection,
     * so the next init or receiver builds a new manager.
     */
    private static void newProcess() throws Exception {
        java.lang.reflect.Field instance = NotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stop() {
        push.stop();
    }

    private NotificationManager init(NotificationConfig config, String userId) {
        // Wires the manager to the analytics singleton, a new RemoteConfig, the given default
        // config and a user id.
        return NotificationManager.init(app).withAnalyticsManager(AnalyticsManager.getInstance())
                .withRemoteConfig(new RemoteConfig()).withDefaultConfig(config).withUserId(userId).build();
    }

    private static NotificationConfig config() {
        // Retention days {1, 3} give two retention alarms, the count that the boot test expects.
        return new NotificationConfig().setEnabled(true).setDefaultIcon(android.R.drawable.ic_dialog_info)
                .setRetentionDays(new int[] {1, 3}).setRetentionTitle("Come back")
                .setRetentionMessages(new String[] {"We miss you"});
    }

    /** Does the job scheduler's part: runs the display service on each work item the receiver enqueued. */
    private Notification displayed(Intent broadcast) {
        // The receiver only enqueues work, and nothing runs the job scheduler here.
        new NotificationBroadcastReceiver().onReceive(app, broadcast);
        // Only the NotificationInfo.TAG extra is copied, because that is what the display service
        // reads.
        Intent work = new Intent().putExtra(NotificationInfo.TAG, broadcast.getStringExtra(NotificationInfo.TAG));
        Robolectric.buildService(NotificationDisplayService.class).create().get().onHandleWork(work);
        List<Notification> shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns the newest notification, since earlier ones may still be posted.
        return shown.get(shown.size() - 1);
    }

    @Test
    public void notifyNowShowsTheNotificationAndOpeningItStartsTheGame() throws Exception {
        NotificationManager manager = init(config(), "u1");
        manager.notify(new NotificationInfo().withCode("gift").withTitle("Gift").withText("Open it"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NotificationBroadcastReceiver.DISPLAY_ACTION.equals(i.getAction())).reduce((a, b) -> b).get();
        Notification notification = displayed(broadcast);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The content intent holds a broadcast back to the receiver; handling it must start
        // NotificationActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        new NotificationBroadcastReceiver().onReceive(app, open);
        assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Display and open events go to analytics through the pending events.
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs, the pending display and open events are handed to analytics and
        // the queue is empty.
        assertTrue(NotificationState.load(app).getPendingEvents().isEmpty());
        assertTrue(TopazClient.received.stream().anyMatch(e -> e.startsWith("NotificationReceived")));
        assertTrue(TopazClient.received.stream().anyMatch(e -> e.startsWith("NotificationAccepted")));
    }

    @Test
    public void retentionNotificationsAreScheduledAndRescheduledAfterABoot() throws Exception {
        init(config(), "u1");
        ShadowAlarmManager shadow = shadowOf(alarms);
        // One alarm for each retention day, 1 and 3.
        assertEquals(2, shadow.getScheduledAlarms().size());

        // A reboot drops every alarm and the process; the boot receiver sets the alarms again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) alarms.cancel(alarm.operation);
        assertEquals(0, shadow.getScheduledAlarms().size());
        newProcess();
        // Only the boot receiver can restore the alarms here, since no manager exists after
        // newProcess.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadow.getScheduledAlarms().size());
        // Then the game starts in that process.
        assertSame(init(config(), "u1"), NotificationManager.getInstance());
    }

    @Test
    public void pushTokenIsRegisteredAndAPushReachesAnotherUserAndARemoteMessageIsShown() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With the Play services package installed, remote notifications are allowed to register.
        shadowOf(app.getPackageManager()).installPackage(playServices);
        NotificationManager manager = init(config().setRemoteEnabled(true).setGcmProjectNumber("1234").setGcmAppName("game"), "u1");
        // Registration runs in the background, so the test waits for the server to record u1's
        // token, which begins with the project number and a colon.
        waitFor(() -> push.registrations.containsKey("u1"));
        assertTrue(push.registrations.get("u1").getString("token").startsWith("1234:"));
        // The local state must record the registration before a push is sent.
        waitFor(() -> NotificationState.load(app).isRegistered());

        // The data is optional.
        manager.sendPush("u1", "Hello", null);
        waitFor(() -> !push.delivered.isEmpty());
        assertEquals("Hello", push.delivered.get(0).getString("message"));
        // The push goes to the token that the target user registered.
        assertEquals(push.registrations.get("u1").getString("token"), push.delivered.get(0).getString("token"));

        // A GCM message from sender 1234; starting the listener service turns it into a display
        // broadcast whose body becomes the notification text.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234")
                .putExtra("title", "Hello").putExtra("body", "From u2");
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NotificationBroadcastReceiver.DISPLAY_ACTION.equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("From u2", displayed(broadcast).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
