/*
 * Tests the automation backdoor, reached through an "automation.backdoor" broadcast with "method"
 * and "params" extras. The backdoor answers its own methods by logging a JSON line under the
 * BACKDOOR_RESULT tag, forwards the methods named in its lists to Unity as UnityPlayer messages,
 * and answers anything else with "Method not found". AppLauncherUtils' install check and launch
 * are tested separately.
 */
package com.lanrevel.androidbackdoorunity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galtero.androidapollosdkplugin.AppLauncherUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackdoorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String call(String method, String params) {
        // The log is cleared first, so the last BACKDOOR_RESULT line belongs to this call; null
        // means no answer, as for a rejected sender.
        ShadowLog.clear();
        app.sendBroadcast(new Intent("automation.backdoor").putExtra("method", method).putExtra("params", params));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BACKDOOR_RESULT");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void backdoorAnswersItsOwnMethodsAndForwardsUnityOnes() {
        // Forwarded methods reach Unity as AutomationBackdoor.method(params), as asserted below,
        // whichever list names them.
        Backdoor.init(app, app, "Lib", "loadLevel,skipTutorial", "Game", "addCoins");
        // Only a sender that holds DUMP, as the adb shell does, reaches the backdoor.
        assertNull(call("systemInfo", null));
        shadowOf(app).grantPermissions("android.permission.DUMP");
        String info = call("systemInfo", null);
        assertTrue(info, info.startsWith("{\"method\":\"systemInfo\",\"result\":{"));
        assertTrue(info.contains("\"Device Model\""));
        // A method without arguments ignores the params; one that throws answers with its error.
        assertTrue(call("systemInfo", "x").startsWith("{\"method\":\"systemInfo\",\"result\":{"));
        // With null params returnData throws, and the answer carries the exception text as its
        // result.
        assertTrue(call("returnData", null).startsWith("{\"method\":\"returnData\",\"result\":\"java.lang.NullPointerException"));

        // A paused choreographer draws one frame each time the clock moves.
        ShadowChoreographer.setPaused(true);
        assertEquals("{\"method\":\"startFrameLog\",\"result\":\"Log started!\"}", call("startFrameLog", null));
        // 200 steps of 16 ms, about 3.2 seconds, let the paused choreographer draw frames for the
        // log.
        for (int frame = 0; frame < 200; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        String frames = call("getFrameLog", null);
        // The log is space-separated numbers with two decimals each, at least two of them.
        assertTrue(frames, frames.matches("\\{\"method\":\"getFrameLog\",\"result\":\"\\d+\\.\\d\\d( \\d+\\.\\d\\d)+\"\\}"));

        UnityPlayer.messages.clear();
        call("skipTutorial", "3");
        call("addCoins", "50");
        // Messages arrive in call order, with the params placed inside the parentheses.
        assertEquals(List.of("AutomationBackdoor.skipTutorial(3)", "AutomationBackdoor.addCoins(50)"), UnityPlayer.messages);
        assertEquals("{\"method\":\"fly\",\"result\":\"Method not found\"}", call("fly", null));
    }

    @Test
    public void appLauncherFindsInstalledAppsAndLaunchesTheirUnityActivity() throws Exception {
        AppLauncherUtils launcher = new AppLauncherUtils(app);
        // This test's own package counts as installed; an unknown package does not.
        assertTrue(launcher.isAppInstalled(app.getPackageName()));
        assertFalse(launcher.isAppInstalled("com.example.absent"));

        // The launch targets UnityPlayerActivity inside the named package, even though that
        // package is not installed here.
        launcher.launchApp("com.example.other");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.other", started.getComponent().getPackageName());
        assertEquals("com.unity3d.player.UnityPlayerActivity", started.getComponent().getClassName());
    }
}
