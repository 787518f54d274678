package com.eldatec.libs.notifications;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.eldatec.libs.core.Logger;

/**
 * Provides the code GCM should run when it schedules tasks
 */
public class GcmNetworkManagerService extends GcmTaskService {
    @Override
    public int onRunTask(TaskParams params) {
        Logger.log(this, "Running task: tag=%s", params.getTag());

        GcmController controller = GcmController.getInstance(this);

        // Tags must match those used when scheduling in GcmController; an unknown tag returns
        // failure so the task is not retried.
        switch (params.getTag()) {
            case GcmController.TAG_REG_GOOGLE:
                // Try to register on Google, reschedule if it fails
                return controller.registerOnGoogle() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;

            case GcmController.TAG_REG_TFG:
                // Try to register on TFG's servers, reschedule if it fails
                return controller.registerOnTfg() ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;

            default:
                // Task is not recognized: don't reschedule, throw it away
                return GcmNetworkManager.RESULT_FAILURE;
        }
    }
}
