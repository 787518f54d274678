/*
 * Holds the package name and layout resource ids for a custom notification view, plus an ordered
 * list of properties built up through a chainable add method.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CustomNotification {
    private List<NotificationProperty> properties = new ArrayList<>();
    private String packageName;
    private int remoteViewId;
    private int bigRemoteViewId;

    /**
     * Leaves bigRemoteViewId at the int default of 0.
     */
    public CustomNotification(String packageName, int remoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
    }

    public CustomNotification(String packageName, int remoteViewId, int bigRemoteViewId) {
        this.packageName = packageName;
        this.remoteViewId = remoteViewId;
        this.bigRemoteViewId = bigRemoteViewId;
    }

    public CustomNotification addProperty(@NonNull NotificationProperty property) {
        properties.add(property);
        return this;
    }

    /**
     * Returns the backing list itself, so changes made by a caller alter this notification's
     * properties.
     */
    public List<NotificationProperty> getProperties() {
        return properties;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRemoteViewId() {
        return remoteViewId;
    }

    public int getBigRemoteViewId() {
        return bigRemoteViewId;
    }

    /**
     * Checks only the package name and the main view id. A bigRemoteViewId of 0 passes, so the
     * large view is optional.
     */
    public boolean hasRequiredElements() {
        return
                !TextUtils.isEmpty(packageName)
                        && remoteViewId != 0;
    }
}
