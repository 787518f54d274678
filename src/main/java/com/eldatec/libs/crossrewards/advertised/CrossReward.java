/*
 * Public entry point for the advertised app. init builds one CrossRewardInteractor over the
 * "cross_reward" preferences and keeps it in a static field for this package's receivers. It then
 * wraps that interactor together with the caller's listener, and checking or collecting a reward
 * goes through the wrapper to the interactor.
 */
package com.eldatec.libs.crossrewards.advertised;

import android.content.Context;

public class CrossReward {

	private static CrossRewardInteractor shared;

	private CrossRewardInteractor interactor;

	public static CrossReward init(Context context, String appId, String advertiserAppId, String advertiserAppBundle, ICrossRewardListener listener) {
		// This replaces any earlier shared interactor, so from now on the receivers use this one.
		shared = newInteractor(context, appId, advertiserAppId, advertiserAppBundle);
		return new CrossReward(shared, listener);
	}

	/** The receivers use the initialised interactor, or one that saves their intent for later. */
	static CrossRewardInteractor interactor(Context context) {
		// Before init, the advertiser ids passed here are null, so the interactor's request
		// methods store the incoming intent instead of handling it.
		return shared != null ? shared : newInteractor(context, null, null, null);
	}

	private static CrossRewardInteractor newInteractor(Context context, String appId, String advertiserAppId, String advertiserAppBundle) {
		return new CrossRewardInteractor(context.getApplicationContext(),
				context.getSharedPreferences("cross_reward", Context.MODE_PRIVATE), appId, advertiserAppId, advertiserAppBundle);
	}

	CrossReward(CrossRewardInteractor interactor, ICrossRewardListener listener) {
		this.interactor = interactor;
		interactor.setOnRewardReceivedListener(listener);
	}

	public boolean getHasReward() {
		return interactor.getHasReward();
	}

	public void collect() {
		interactor.collect();
	}
}
