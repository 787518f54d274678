package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.iid.InstanceID;
import com.eldatec.libs.core.Logger;

/**
 * Contains most business logic related to GCM registration
 * <p>
 * The registration process has two stages: <ul> <li>In the first stage, the instance of this class
 * interacts with Google to get a GCM token and to register the device through it</li> <li>In the
 * second stage, the token is sent to TFG's servers, together with additional
 * information</li></ul></p>
 */
class GcmController {
    static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    static final String TAG_REG_TFG = "GCM:registerOnTfg";
    static GcmController instance;

    private final Context context;
    private final InstanceID instanceID;
    private final NotificationState state;

    private GcmController(Context context) {
        this.context = context.getApplicationContext();
        this.instanceID = InstanceID.getInstance(context);
        this.state = NotificationState.load(context);
    }

    /**
     * Starts the two-stage registration process if everything is in order and schedules its tasks
     * appropriately.
     */
    void requestRegistration() {
        // Order matters: the cheap environment checks come first, and only after they all pass is
        // the stored registration state consulted.
        NotificationConfig config = state.getConfig();

        // Check preconditions for GCM to work
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                != ConnectionResult.SUCCESS) {
            Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");

        } else if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
            Logger.warn(this, "Cannot activate push messages: no project number specified");

        } else if (TextUtils.isEmpty(state.getUserId())) {
            Logger.warn(this, "Cannot activate push messages: no user ID specified");

        } else if (TextUtils.isEmpty(config.getGcmAppName())) {
            Logger.warn(this, "Cannot activate push messages: no app name specified");

        } else if (state.isRegistered()) {
            Logger.warn(this, "No need to register");

        } else {
            // Only one stage is scheduled per call; the Google stage schedules the TFG stage
            // itself once it succeeds.
            if (!state.isRegisteredOnGoogle()) {
                requestRegistrationOnGoogle();

            } else if (!state.isRegisteredOnTfg()) {
                requestRegistrationOnTfg();
            }
        }
    }

    /**
     * Starts the two-stage registration process publicly and cleans up previous registration info
     * beforehand
     */
    void requestRegistrationRenewal() {
        Logger.log(this, "Renewing registration");

        // Clearing the token and zeroing the TFG timestamp makes both stages count as
        // unregistered, so the following request starts again from the Google stage.
        state.setGcmToken(null);
        state.setRegisteredOnTfg(0L);
        state.save();

        requestRegistration();
    }

    /**
     * Spawns task for first registration stage
     */
    private void requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google");

        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        // Cancelling first leaves at most one registration task queued, so a stale stage cannot
        // run after a newer one has been scheduled.
        networkManager.cancelAllTasks(GcmNetworkManagerService.class);
        // Runs once network is connected, within 0 to 3 seconds of scheduling.
        networkManager.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0L, 3L)
                .setTag(TAG_REG_GOOGLE)
                .build());
    }

    /**
     * Spawns task for second registration stage
     */
    private void requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on TFG");

        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        networkManager.cancelAllTasks(GcmNetworkManagerService.class);
        // Update-current replaces any pending task with the same tag instead of queueing a
        // duplicate.
        networkManager.schedule(new OneoffTask.Builder()
                .setService(GcmNetworkManagerService.class)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0L, 3L)
                .setTag(TAG_REG_TFG)
                .setUpdateCurrent(true)
                .build());
    }

    /**
     * Actually register on Google's servers. This operation is synchronous and may last some seconds
     * depending on network conditions and server responsiveness.
     */
    @WorkerThread
    boolean registerOnGoogle() {
        Logger.log(this, "Registering on Google");

        // Any failure, including a missing project number, returns false so the task service
        // reschedules the Google stage.
        try {
            String gcmProjectNumber = state.getConfig().getGcmProjectNumber();
            String token = instanceID.getToken(gcmProjectNumber, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            // The token is persisted before the TFG stage is scheduled, because that stage reads
            // it back from state.
            state.setGcmToken(token);
            state.save();
        } catch (Exception e) {
            Logger.warn(this, "Couldn't register on GCM server", e);
            return false;
        }

        Logger.log(this, "Successfully registered on GCM server");
        requestRegistrationOnTfg();
        return true;
    }

    /**
     * Actually register on TFG's servers. This operation is synchronous and may last some seconds
     * depending on network conditions and server responsiveness.
     */
    @WorkerThread
    boolean registerOnTfg() {
        Logger.log(this, "Registering on TFG");

        // Blocks until the server answers; on failure nothing is saved, so a retry sends the same
        // token again.
        boolean registered = NotificationApi.registerTokenSync(
                state.getGcmToken(),
                state.getUserId(),
                state.getOptOuts(),
                state.getConfig().getGcmAppName(),
                context,
                state.isDebug());

        if (registered) {
            Logger.log(this, "Successfully registered on TFG server");

            // The registration time doubles as the registered-on-TFG flag; 0 means not registered.
            state.setRegisteredOnTfg(System.currentTimeMillis());
            state.save();

        } else {
            Logger.warn(this, "Couldn't register on TFG server");
        }

        return registered;
    }

    //region Singleton management stuff

    /**
     * Returns a shared instance of this class
     */
    static synchronized GcmController getInstance(Context context) {
        // Keeps a single controller per process, built from the application context so no activity
        // is retained.
        if (instance == null) {
            instance = new GcmController(context);
        }

        return instance;
    }

    //endregion
}
