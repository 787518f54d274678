package com.eldatec.libs.crossrewards.advertised;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer and hands it to the cross reward interactor.
 */
public class CrossRewardInstallTracker extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CrossReward.interactor(context).calledFromTracker(intent);
    }
}
