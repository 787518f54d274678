/*
 * Callback type that FpsGetter calls with each measured frames-per-second value.
 */
package com.lanrevel.androidbackdoorunity;

public interface FpsListener {
	public void response(double fps);
}
