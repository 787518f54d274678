/*
 * Callback with one method that takes no arguments.
 */
package com.eldatec.libs.crossrewards.advertised;

public interface ICrossRewardListener {
	void onRewardRequested();
}
