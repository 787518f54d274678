/*
 * Passes each received intent unchanged to requestReward on the cross reward interactor, which is
 * fetched from the context on every broadcast.
 */
package com.eldatec.libs.crossrewards.advertised;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the advertiser's reward request (ASK_REWARD).
 */
public class CrossRewardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CrossReward.interactor(context).requestReward(intent);
    }
}
