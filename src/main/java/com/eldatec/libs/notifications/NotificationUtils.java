/*
 * Reports whether the app may post notifications by reading its AppOps mode through reflection.
 */
package com.eldatec.libs.notifications;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtils {

	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

	/**
	 * Before KitKat, and on any reflection or runtime failure, this returns true, so an unknown
	 * status counts as enabled. Otherwise it looks up checkOpNoThrow and OP_POST_NOTIFICATION by
	 * name and compares the app's mode with MODE_ALLOWED.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return true;
		AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		ApplicationInfo appInfo = context.getApplicationInfo();
		String pkg = context.getApplicationContext().getPackageName();
		int uid = appInfo.uid;
		Class appOpsClass = null;
		try {
			appOpsClass = Class.forName(AppOpsManager.class.getName());

			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
					String.class);
			Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

			// OP_POST_NOTIFICATION is static, so Field.get ignores its argument.
			int value = (Integer) opPostNotificationValue.get(Integer.class);
			return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) ==
					AppOpsManager.MODE_ALLOWED);
		} catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException
				| InvocationTargetException | IllegalAccessException | RuntimeException e) {
			return true;
		}
	}

}
