package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

/**
 * Boxed fields stay null when a value was never set, so mergeData can tell "unset" from false or
 * zero.
 */
public class NotificationConfig implements RemoteConfigCustomDataType<NotificationConfig> {
    /**
     * The tag used to identify this feature's UTs
     */
    public static final String CONFIG_TAG = "TFGNotifications";

    private Integer defaultIcon;
    private String defaultTitle;
    private Boolean enabled;
    private String gcmAppName;
    private String gcmProjectNumber;
    private Boolean remoteEnabled;
    private int[] retentionDays;
    private String[] retentionMessages;
    private String retentionTitle;

    /**
     * Returns whether this feature is enabled or not
     */
    public boolean isEnabled() {
        // A null flag reads as disabled.
        return Boolean.TRUE.equals(enabled);
    }

    /**
     * Sets whether this feature is enabled or not
     */
    public NotificationConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Returns the default title to use when displaying notifications
     */
    public String getDefaultTitle() {
        return defaultTitle;
    }

    /**
     * Sets the default title to use when displaying notifications
     */
    public NotificationConfig setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
        return this;
    }

    /**
     * Returns the default icon to use when displaying notifications
     */
    public Integer getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Sets the default icon to use when displaying notifications
     */
    public NotificationConfig setDefaultIcon(Integer defaultIcon) {
        this.defaultIcon = defaultIcon;
        return this;
    }

    /**
     * Returns the days after install in which retention notifications can be shown
     */
    public int[] getRetentionDays() {
        return retentionDays;
    }

    /**
     * Sets the days after install in which retention notifications can be shown
     */
    public NotificationConfig setRetentionDays(int[] retentionDays) {
        this.retentionDays = retentionDays;
        return this;
    }

    /**
     * Returns the title used in retention notifications
     */
    public String getRetentionTitle() {
        return retentionTitle;
    }

    /**
     * Sets the title used in retention notifications
     */
    public NotificationConfig setRetentionTitle(String retentionTitle) {
        this.retentionTitle = retentionTitle;
        return this;
    }

    /**
     * Returns the set of possible retention messages that can be shown
     */
    public String[] getRetentionMessages() {
        return retentionMessages;
    }

    /**
     * Sets the set of possible retention messages that can be shown
     */
    public NotificationConfig setRetentionMessages(String[] retentionMessages) {
        this.retentionMessages = retentionMessages;
        return this;
    }

    /**
     * Returns whether remote notifications can be shown
     */
    public boolean isRemoteEnabled() {
        return Boolean.TRUE.equals(remoteEnabled);
    }

    /**
     * Sets whether remote notifications can be shown
     */
    public NotificationConfig setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
        return this;
    }

    /**
     * Returns the project number used by the current app to receive GCM notifications
     */
    public String getGcmProjectNumber() {
        return gcmProjectNumber;
    }

    /**
     * Sets the project number used by the current app to receive GCM notifications
     */
    public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
        this.gcmProjectNumber = gcmProjectNumber;
        return this;
    }

    /**
     * Returns the name of the app as registered in GCM
     */
    public String getGcmAppName() {
        return gcmAppName;
    }

    /**
     * Sets the name of the app as registered in GCM
     */
    public NotificationConfig setGcmAppName(String gcmAppName) {
        this.gcmAppName = gcmAppName;
        return this;
    }

    /**
     * Retention notifications need a non-empty title, at least one day and one message, and an
     * icon, besides the feature being enabled.
     */
    public boolean shouldScheduleRetentionNotifications() {
        return isEnabled()
                && !TextUtils.isEmpty(retentionTitle)
                && (retentionDays != null && retentionDays.length > 0)
                && (retentionMessages != null && retentionMessages.length > 0)
                && defaultIcon != null;
    }

    /**
     * Remote display needs both the global flag and the remote flag to be true.
     */
    public boolean shouldShowRemoteNotifications() {
        return isEnabled() && isRemoteEnabled();
    }

    @Override
    public void mergeData(NotificationConfig config) {
        // Only non-null fields overwrite, so a partial update keeps current values; defaultTitle
        // and defaultIcon are never merged and keep their local values.
        if (config.enabled != null) {
            this.enabled = config.enabled;
        }

        if (config.retentionTitle != null) {
            this.retentionTitle = config.retentionTitle;
        }

        if (config.retentionDays != null) {
            this.retentionDays = config.retentionDays;
        }

        if (config.retentionMessages != null) {
            this.retentionMessages = config.retentionMessages;
        }

        if (config.remoteEnabled != null) {
            this.remoteEnabled = config.remoteEnabled;
        }

        if (config.gcmProjectNumber != null) {
            this.gcmProjectNumber = config.gcmProjectNumber;
        }

        if (config.gcmAppName != null) {
            this.gcmAppName = config.gcmAppName;
        }
    }

    @Override
    public String toString() {
        // Serialized with the shared Gson instance, so null fields are left out of the output.
        return NotificationManager.GSON.toJson(this);
    }
}
