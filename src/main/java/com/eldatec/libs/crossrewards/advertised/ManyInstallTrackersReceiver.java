/*
 * Passes one install broadcast to two receivers in turn, first a CrossRewardInstallTracker and
 * then Adjust's referrer receiver, giving both the same context and intent.
 */
package com.eldatec.libs.crossrewards.advertised;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class ManyInstallTrackersReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new CrossRewardInstallTracker().onReceive(context, intent);
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
