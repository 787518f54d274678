package com.eldatec.libs.crossrewards.advertised;

public class CrossReward {

	private CrossRewardInteractor interactor;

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
