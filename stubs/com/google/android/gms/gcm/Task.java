// Stand-in for GcmNetworkManager's task (not served).
package com.google.android.gms.gcm;

public class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    final Class<? extends GcmTaskService> service;
    final String tag;

    Task(Class<? extends GcmTaskService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }
}
