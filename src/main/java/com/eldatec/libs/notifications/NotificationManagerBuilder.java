/*
 * Collects construction arguments for NotificationManager and checks them only in build; each
 * setter stores its value and returns the builder for chaining. build always needs an analytics
 * manager, a remote config and a default config, and when the default config enables remote push
 * it also needs a GCM project number, a user id and a GCM app name. Passing the checks constructs
 * the manager, which publishes itself as the global instance.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.remoteconfig.RemoteConfig;

import java.util.List;

public class NotificationManagerBuilder {

	private final Context context;
	private AnalyticsManager analyticsManager;
	private RemoteConfig remoteConfig;
	private NotificationConfig defaultConfig;
	private String userId;
	private List<String> optOuts;
	private boolean debug;

	public NotificationManagerBuilder(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context cannot be null");

		// Stored as given; the manager converts it to the application context.
		this.context = context;
	}

	public NotificationManagerBuilder withAnalyticsManager(AnalyticsManager analyticsManager) {
		this.analyticsManager = analyticsManager;
		return this;
	}

	public NotificationManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
		this.remoteConfig = remoteConfig;
		return this;
	}

	public NotificationManagerBuilder withDefaultConfig(NotificationConfig defaultConfig) {
		this.defaultConfig = defaultConfig;
		return this;
	}

	public NotificationManagerBuilder withUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public NotificationManagerBuilder withOptOuts(List<String> optOuts) {
		this.optOuts = optOuts;
		return this;
	}

	public NotificationManagerBuilder withDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public NotificationManager build() {
		// A missing analytics manager raises IllegalStateException, while the other missing inputs
		// raise IllegalArgumentException.
		if (analyticsManager == null)
			throw new IllegalStateException("Analytics manager cannot be null");
		else if (remoteConfig == null)
			throw new IllegalArgumentException("Remote config cannot be null");
		else if (defaultConfig == null)
			throw new IllegalArgumentException("Default config cannot be null");

		if (defaultConfig.isRemoteEnabled()) {
			if (TextUtils.isEmpty(defaultConfig.getGcmProjectNumber()))
				throw new IllegalArgumentException("The GCM project number in " +
						"the default config must be specified");
			// This checks the value from withUserId, not a field of the config.
			if (TextUtils.isEmpty(userId))
				throw new IllegalArgumentException("The TFG user ID in " +
						"the default config must be specified");
			if (TextUtils.isEmpty(defaultConfig.getGcmAppName()))
				throw new IllegalArgumentException("The TFG app name in " +
						"the default config must be specified");
		}

		// userId and optOuts may still be null here when remote push is disabled.
		return new NotificationManager(context, userId, optOuts, analyticsManager, remoteConfig,
				defaultConfig, debug);
	}
}
