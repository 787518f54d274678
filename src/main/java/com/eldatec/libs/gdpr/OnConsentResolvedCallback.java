/*
 * GDPRHelper calls this once per registration with the resolved consent status, and then drops the
 * callback.
 */
package com.eldatec.libs.gdpr;

public abstract class OnConsentResolvedCallback {
	public abstract void onConsentResolved(GDPRHelper.ConsentStatus consent);
}
