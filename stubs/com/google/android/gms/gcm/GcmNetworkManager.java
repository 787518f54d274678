// Stand-in for GcmNetworkManager (not served): runs each scheduled task once on a worker thread,
// again while it asks to be rescheduled (at most three tries).
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
    private static GcmNetworkManager instance;
    private final Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) instance = new GcmNetworkManager(context);
        return instance;
    }

    /**
     * Empty in this stub, while the real GcmNetworkManager cancels that service's pending tasks.
     */
    public void cancelAllTasks(Class<? extends GcmTaskService> service) {
    }

    public void schedule(final Task task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The stub runs the task at once on a service it builds itself, ignoring the
                    // network and window rules that the real manager waits for.
                    GcmTaskService service = task.service.newInstance();
                    for (int i = 0; i < 3 && service.run(context, task.tag) == RESULT_RESCHEDULE; i++) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
