/*
 * Shows and schedules the app's notifications and keeps their persisted NotificationState current.
 * A builder-created instance flushes queued analytics events, reports permission changes, cancels
 * everything shown or scheduled, then applies the remote config and applies it again after each
 * finished remote update. notify validates a NotificationInfo against the stored config, then
 * either broadcasts it at once to NotificationBroadcastReceiver or sets one alarm per delay and
 * records each schedule in state, so clearSchedules and reschedule can later cancel or re-arm
 * them. Every state change is followed by state.save() so it persists.
 */
package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.EventListener;
import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationManager {

	/**
	 * Set only by the full constructor; init refuses to run once it is set, and getInstance throws
	 * until it is.
	 */
	private static NotificationManager instance;

	static final String PREFS_NAME = "NotificationManager";
	/**
	 * Code that tags retention notifications, so setConfig can cancel just those through
	 * clearSchedules before scheduling them again.
	 */
	static final String RETENTION_CODE = "retention";
	static final Gson GSON = new Gson();

	private final Context context;
	private final AlarmManager alarmManager;
	private final NotificationState state;

	private AnalyticsManager analyticsManager;

	/**
	 * Keeps the application context rather than the caller's, so the long-lived manager does not
	 * hold on to an Activity; this constructor alone does not publish the instance.
	 */
	NotificationManager(Context context) {
		this.context = context.getApplicationContext();
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		state = NotificationState.load(context);
	}

	NotificationManager(Context context, String tfgUserId, List<String> optOuts,
	                    @NonNull final AnalyticsManager analyticsManager,
	                    @NonNull final RemoteConfig remoteConfig,
	                    @NonNull NotificationConfig defaultConfig,
	                    boolean debug) {
		this(context);
		// Only the manager that the builder creates becomes the global instance.
		instance = this;
		state.setUserId(tfgUserId);
		state.setOptOuts(optOuts);
		state.setDebug(debug);
		// Must be assigned before processPendingEvents and publishToggleStatus, which both send
		// through it.
		this.analyticsManager = analyticsManager;
		processPendingEvents();
		publishToggleStatus();
		// Cancels all shown notifications and every stored schedule, so the setConfig call below
		// starts from an empty schedule list.
		clear();

		// Any earlier listener of this class is removed before a new one is added, leaving one
		// listener bound to this instance.
		EventManager.get().unregister(NotificationAnalyticsEventListener.class);
		EventManager.get().register(new NotificationAnalyticsEventListener());

		// Set up config, falling back to the given default
		if (!remoteConfig.hasDefaultValue("TFGNotifications"))
			remoteConfig.defineDefaultValue("TFGNotifications", defaultConfig);

		// Applied at once; the listener below applies the config again each time a remote update
		// finishes.
		setConfig((NotificationConfig) remoteConfig.getData("TFGNotifications"));

		remoteConfig.registerListener(new UpdateListener() {
			@Override
			public void onUpdateStarted() {
				/* ignore */
			}

			@Override
			public void onUpdateFinished() {
				NotificationConfig data = (NotificationConfig) remoteConfig.getData("TFGNotifications");
				setConfig(data);
			}

			@Override
			public void onUpdateUnnecessary() {
				/* ignore */
			}

			@Override
			public void onUpdateFailed() {
				/* ignore */
			}
		});
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Sends each queued event with the last access date added under LastSessionTime, then empties
	 * the queue and saves it; an empty queue returns at once without saving. Runs at construction
	 * and whenever the listener sees a NotificationEventAddedEvent.
	 */
	private synchronized void processPendingEvents() {
		if (state.getPendingEvents().isEmpty()) return;

		Logger.log(this, "Flushing pending notification events");
		for (NotificationEvent evt : state.getPendingEvents()) {
			// Add last session time to event
			evt.getParams().put("LastSessionTime", AnalyticsInfoRetriever.getLastAccessDate(context));
			analyticsManager.sendEvent(evt.getName(), evt.getParams());
		}

		state.clearPendingEvents().save();
	}

	/**
	 * Sends an event only on the first run, when no status is stored, or when the status has
	 * changed, but saves the current status on every call. Example: stored true and now false
	 * sends NotificationPermissionNo.
	 */
	private synchronized void publishToggleStatus() {
		boolean enabled = NotificationUtils.areNotificationsEnabled(context);

		// The null check comes first because comparing the stored Boolean with enabled unboxes it.
		if (state.getLastToggleStatus() == null || state.getLastToggleStatus() != enabled) {
			String eventName = enabled ? "NotificationPermissionYes" : "NotificationPermissionNo";
			analyticsManager.sendEvent(eventName);
		}

		// Save new state
		state.setLastToggleStatus(enabled).save();
	}

	/**
	 * The config is saved into state before notify runs, because notify validates against
	 * state.getConfig(). Old retention schedules are cleared even when the new config is disabled,
	 * so turning notifications off also stops retention alarms.
	 */
	private synchronized void setConfig(NotificationConfig config) {
		Logger.log(this, "Applying notification config: %s", config);

		// Use app's name as default title unless otherwise is specified
		if (TextUtils.isEmpty(config.getDefaultTitle())) {
			PackageManager pm = context.getPackageManager();
			config.setDefaultTitle(context.getApplicationInfo().loadLabel(pm).toString());
		}

		// Save config
		state.setConfig(config).save();

		// Clear existing retention notifications
		clearSchedules(RETENTION_CODE);

		// Do nothing if notifications are not enabled
		if (!config.isEnabled()) return;

		if (config.shouldScheduleRetentionNotifications()) {
			Logger.log(this, "Scheduling retention notifications");
			notify(new NotificationInfo()
					.withCode(RETENTION_CODE)
					.withSmallIcon(config.getDefaultIcon())
					.withTitle(config.getRetentionTitle())
					.withRandomTexts(config.getRetentionMessages())
					.withDelayInDays(config.getRetentionDays())
					.withTargetMain(true));
		}

		// Registration is requested every time a config with remote enabled is applied, including
		// after each remote update.
		if (config.isRemoteEnabled()) {
			Logger.log(this, "Checking GCM registration");
			GcmController.getInstance(context).requestRegistration();
		}
	}

	/**
	 * The opt-out string is built only when logging is on; for ["a", "b"] it reads "a, b". The
	 * config change, user id and zeroed registeredOnTfg are saved before registration is
	 * requested.
	 */
	public synchronized void enablePush(String tfgUserId) {
		if (Logger.isEnabled()) {
			String optOuts = "";
			if (state.getOptOuts() != null) {
				for (String event : state.getOptOuts()) {
					optOuts += (optOuts.isEmpty() ? "" : ", ") + event;
				}
			}

			Logger.log(this, "Enabling push notifications for user: %s. With optOuts: {%s}", tfgUserId, optOuts);
		}

		state.getConfig().setRemoteEnabled(true);
		state.setUserId(tfgUserId);
		state.setRegisteredOnTfg(0L);
		state.save();
		GcmController.getInstance(context).requestRegistration();
	}

	public synchronized void enablePush(final String tfgUserId, final String[] optOutEvents) {
		// A null array becomes a one-element list holding an empty string, not an empty list.
		String[] outs = optOutEvents == null ? new String[]{""} : optOutEvents;
		state.setOptOuts(Arrays.asList(outs));
		enablePush(tfgUserId);
	}

	/**
	 * Checks run in order and the first failure logs a warning and returns without showing
	 * anything. An icon comes from the info or the config default; a code is always required.
	 * Standard notifications need a title or a default title, plus text or a non-empty
	 * randomTexts; custom ones need a package name and a non-zero remote view id.
	 */
	public synchronized void notify(NotificationInfo info) {
		if (info == null) {
			Logger.warn(this, "Can't show: null NotificationInfo given");
			return;
		} else if (!state.getConfig().isEnabled()) {
			Logger.warn(this, "Can't show: notifications are disabled");
			return;
		} else if (info.getSmallIcon() == 0 && state.getConfig().getDefaultIcon() == null) {
			Logger.warn(this, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one");
			return;
		} else if (TextUtils.isEmpty(info.getCode())) {
			Logger.warn(this, "Can't show: NotificationInfo must have a code");
			return;
		}

		if (info.getCustomNotification() == null) {
			if (TextUtils.isEmpty(info.getTitle()) && TextUtils.isEmpty(state.getConfig().getDefaultTitle())) {
				Logger.warn(this, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title");
				return;
			} else if (TextUtils.isEmpty(info.getText()) && (info.getRandomTexts() == null || info.getRandomTexts().length == 0)) {
				Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts");
				return;
			}
		} else {
			CustomNotification custom = info.getCustomNotification();

			if (TextUtils.isEmpty(custom.getPackageName())) {
				Logger.warn(this, "Can't show: CustomNotification must have a package name");
				return;
			} else if (custom.getRemoteViewId() == 0) {
				Logger.warn(this, "Can't show: CustomNotification must have a valid remote view id");
				return;
			}
		}

		// Timestamped infos go to the alarm path; all others are broadcast at once.
		if (info.isTimestamped()) {
			displayLater(info);
		} else {
			displayNow(info);
		}
	}

	/**
	 * Sends a push message with optional custom data to the given user.
	 * The request is performed asynchronously.
	 */
	public void sendPush(String toTfgUserId, String message, Map<String, String> data) {
		// Takes the GCM app name and debug flag from the stored state at call time.
		NotificationApi.sendPushAsync(toTfgUserId,
				message,
				data,
				state.getConfig().getGcmAppName(),
				context,
				state.isDebug());
	}

	private void displayNow(NotificationInfo info) {
		// Prepared before serializing, so the broadcast carries the prepared info.
		info.prepareForDisplay(state);
		Intent intent = createDisplayIntent(info);
		context.sendBroadcast(intent);
	}

	/**
	 * For each delay the info is prepared again and given an absolute time of now plus that delay;
	 * a delay of 3600000 sets the alarm one hour ahead. State is saved once, after the loop.
	 */
	private void displayLater(NotificationInfo info) {
		for (Long delay : info.getDelayInMillis()) {
			info.prepareForDisplay(state);
			info.setSchedule(System.currentTimeMillis() + delay);
			schedule(info);
			state.addSchedule(info);
		}

		state.save();
	}

	private void schedule(NotificationInfo info) {
		Logger.log(this, "Scheduling notification: %s", info);

		Intent intent = createDisplayIntent(info);
		// The info id is the request code, and FLAG_CANCEL_CURRENT replaces any pending intent
		// already held under that id. RTC_WAKEUP fires at wall-clock time and wakes the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, info.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

		alarmManager.set(AlarmManager.RTC_WAKEUP, info.getSchedule(), pendingIntent);
	}

	private Intent createDisplayIntent(NotificationInfo info) {
		// Android ignores extras when matching PendingIntents, so clearSchedules can rebuild this
		// intent without the JSON and still cancel the alarm, as long as the action, class and
		// request code match.
		Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
		intent.setClass(context, NotificationBroadcastReceiver.class);
		intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", info.toJson());
		return intent;
	}

	public synchronized void clear() {
		Logger.log(this, "Clearing all notifications");

		NotificationManagerCompat.from(context).cancelAll();

		// Also clears the launcher badge count before cancelling every stored schedule.
		ShortcutBadger.removeCount(context);
		clearSchedules(null);
	}

	/**
	 * A null code cancels every stored schedule; otherwise only schedules whose code equals it are
	 * cancelled. Removal goes through the iterator so the list can shrink while it is walked, and
	 * state is saved even if nothing was removed.
	 */
	public void clearSchedules(@Nullable String code) {
		Logger.log(this, "Clearing schedules by code: %s", code);

		Iterator<NotificationInfo> iterator = state.getSchedules().iterator();
		while (iterator.hasNext()) {
			NotificationInfo info = iterator.next();
			if (code != null && !code.equals(info.getCode())) continue;

			Logger.log(this, "Cancelling scheduled notification: %s", info);

			Intent intent = new Intent("com.eldatec.libs.notifications.action.DISPLAY");
			intent.setClass(context, NotificationBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, info.getId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.cancel(pendingIntent);

			iterator.remove();
		}

		state.save();
	}

	/**
	 * Sets the alarms again for each stored schedule at its recorded time, without touching state.
	 */
	synchronized void reschedule() {
		Logger.log(this, "Rescheduling notifications");
		for (NotificationInfo info : state.getSchedules()) schedule(info);
	}

	public static NotificationManagerBuilder init(Context context) {
		if (instance != null)
			throw new IllegalStateException("NotificationManager.init is being called more than once.");

		return new NotificationManagerBuilder(context);
	}

	public static NotificationManager getInstance() {
		if (instance == null)
			throw new IllegalStateException("You must init the notification manager module before calling this method. Start by calling NotificationManager.init(context).");

		return instance;
	}

	/**
	 * An inner class, so it flushes this manager's queue; it returns true only for
	 * NotificationEventAddedEvent.
	 */
	private class NotificationAnalyticsEventListener implements EventListener {

		@Override
		public boolean onEventReceived(Object event) {
			if (event instanceof NotificationState.NotificationEventAddedEvent) {
				processPendingEvents();
				return true;
			}

			return false;
		}
	}
}
