/*
 * Starts an activity in another installed app by package name and reports whether a package is
 * installed, using the Context given to the constructor. Launch failures are logged and rethrown
 * as the checked AppLauncherException.
 */
package com.galtero.androidapollosdkplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class AppLauncherUtils {

    public static final String TAG = "GalteRo-AppLauncherUtils";
    private final Context context;

    public AppLauncherUtils(Context context) {
        this.context = context;
    }

    public void launchApp(String packageName) throws  AppLauncherException {
        try {
            Intent intent = new Intent();
            // Always targets the fixed UnityPlayerActivity class inside the given package, so only
            // apps exposing that activity can be launched this way.
            intent.setComponent(new ComponentName(packageName, "com.unity3d.player.UnityPlayerActivity"));
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context isn't an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.i(TAG, "App launched successfully: " + packageName);
        } catch (Exception e) {
            // Any failure, including a missing activity, is logged and wrapped with the original
            // cause kept.
            Log.e(TAG, "Error launching app: " + e.getMessage(), e);
            throw new AppLauncherException("Error launching app with package name " + packageName, e);
        }
    }

    public boolean isAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        // Lists every installed package only for logging; the answer comes from the lookup below.
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (PackageInfo p : packs) {
            Log.i(TAG, "Installed app: " + p.packageName);
        }

        try {
            // Returns true when the lookup succeeds; NameNotFoundException means the package isn't
            // installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "App not installed: " + packageName);
            return false;
        }
    }

    public static class AppLauncherException extends Exception {
        public AppLauncherException(String message) {
            super(message);
        }

        public AppLauncherException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
