// Stand-in for GCM's task service (not served): GcmNetworkManager runs its tasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    int run(Context context, String tag) {
        if (getBaseContext() == null) attachBaseContext(context);
        return onRunTask(new TaskParams(tag));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
