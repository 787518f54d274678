/*
 * Receives GDPRHelper's change notifications for the should-ask flag and for the effective consent
 * status, for as long as it stays registered.
 */
package com.eldatec.libs.gdpr;

public abstract class OnShouldAskForConsentListener {
	public abstract void shouldAskForConsentUpdated(boolean shouldAskForConsent);
	public abstract void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus consentStatus);
}
