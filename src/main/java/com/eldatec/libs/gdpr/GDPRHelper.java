/*
 * Tracks GDPR consent through a singleton. The stored status is loaded from preferences, and a
 * background thread asks Play services whether ad tracking is limited, then reports back on the
 * main looper. Consent is to be asked only when the locale's country is in the listed set,
 * tracking is not limited and no decision is stored. Callbacks wait until that answer is known and
 * no question is pending, then get the effective status once. Listeners hear every change of
 * status or of the should-ask flag.
 */
package com.eldatec.libs.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GDPRHelper {
	private static final String SHARED_PREFERENCES_TAG = "TFGGdprHelper";
	private static final String SHARED_PREFERENCES_GDPR_CONSENT = "TFG_GDPR_CONSENT_VALUE";

	public enum ConsentStatus {
		Unknown(0),
		NotApplicable(1),
		Granted(2),
		NotGranted(3);

		private final int value;

		ConsentStatus(int value){
			this.value = value;
		}

		public int getValue(){
			return value;
		}

		/**
		 * Maps by array position. This agrees with the values only because they run from 0 to 3 in
		 * declaration order, and saveConsent stores ordinals. A stored number outside 0 to 3
		 * throws.
		 */
		public static ConsentStatus valueOf(int value){
			return ConsentStatus.values()[value];
		}
	}

	private static GDPRHelper instance;

	private final Set<OnShouldAskForConsentListener> listeners;
	private final List<OnConsentResolvedCallback> callbacks;

	/**
	 * These are the last values reported by checkAndTriggerListeners, so listeners fire only on a
	 * change.
	 */
	private boolean lastShouldAskForConsentValue;
	private ConsentStatus lastConsentStatus;

	private SharedPreferences sharedPreferences;

	private String[] gdprCountryCodes = new String[] {"AT","BE","BG","HR","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IT","LV","LT","LU","MT","NL","PL","PT","RO","SK","SI","ES","SE","GB"};
	private Set<String> gdprCountryCodesSet = new HashSet<>(Arrays.asList(gdprCountryCodes));

	/**
	 * Null until the first lookup finishes. It is volatile because a worker thread writes it and
	 * the main thread reads it.
	 */
	private volatile Boolean isAdTrackingLimited;

	private ConsentStatus currentConsent;

	private GDPRHelper(Context context) {
		sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		listeners = new HashSet<>();
		callbacks = new LinkedList<>();
		isAdTrackingLimited = null;
		loadConsent();

		// Taken while isAdTrackingLimited is still null, so it is false; a later true fires the
		// should-ask listeners.
		lastShouldAskForConsentValue = shouldAskForConsent();
		// Null, so the first checkAndTriggerListeners always reports a status, since
		// getCurrentConsent never returns null.
		lastConsentStatus = null;

		updateADID(context);
	}

	/**
	 * Null until Builder.build has run.
	 */
	public static GDPRHelper getInstance() {
		return instance;
	}

	/**
	 * Queries again on each start, so a changed limit-ad-tracking setting is picked up.
	 */
	public void onActivityStart(final Context context) {
		updateADID(context);
	}

	private void updateADID(final Context context) {
		// The Handler is bound to the main looper, so callbacks and listeners run on the main
		// thread.
		final Handler originalHandler = new Handler(context.getMainLooper());
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				fetchAdID(context);

				originalHandler.post(new Runnable() {
					@Override
					public void run() {
						checkAndTriggerCallbacks();
						checkAndTriggerListeners();
					}
				});
			}
		};

		// A new thread is started on every call, because the advertising id lookup blocks.
		new Thread(r).start();
	}

	public void grantConsent() {
		// Only an actual change is saved and announced.
		if (currentConsent != ConsentStatus.Granted) {
			currentConsent = ConsentStatus.Granted;
			saveConsent();
			checkAndTriggerCallbacks();
			checkAndTriggerListeners();
		}
	}

	public ConsentStatus getCurrentConsent() {
		// A stored Unknown is reported as NotApplicable while tracking is limited or not yet
		// known, or when the country is outside the set. For example, Unknown with locale country
		// US gives NotApplicable.
		if (currentConsent == ConsentStatus.Unknown && (!isAdIDTrackingEnabled() || !checkIfGDPRLocation())) {
			return ConsentStatus.NotApplicable;
		}

		return currentConsent;
	}

	public void revokeConsent() {
		if (currentConsent != ConsentStatus.NotGranted) {
			currentConsent = ConsentStatus.NotGranted;
			saveConsent();
			checkAndTriggerCallbacks();
			checkAndTriggerListeners();
		}
	}

	public boolean shouldAskForConsent() {
		// NotApplicable counts as undecided here, just like Unknown.
		return checkIfGDPRLocation() && isAdIDTrackingEnabled() && (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable);
	}

	private boolean isAdIDTrackingEnabled() {
		return isAdTrackingLimited != null && !isAdTrackingLimited;
	}

	public Boolean checkIfGDPRLocation() {
		// Reads the country of the default locale, which can differ from where the device actually
		// is.
		String countryCode = Localization.getLocaleCountry();

		return gdprCountryCodesSet.contains(countryCode);
	}

	public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
		// The callback is called at once when the tracking answer is known and no question is
		// pending. Otherwise it is queued until checkAndTriggerCallbacks sees those conditions,
		// for example after grantConsent or revokeConsent.
		if (isAdTrackingLimited != null && !shouldAskForConsent() && callback != null) {
			callback.onConsentResolved(getCurrentConsent());
		} else {
			if (callback != null) {
				callbacks.add(callback);
			}
		}
	}

	public void addListener(OnShouldAskForConsentListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(OnShouldAskForConsentListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	private void saveConsent() {
		// Stores the ordinal, which loadConsent reads back through ConsentStatus.valueOf(int).
		this.sharedPreferences.edit().putInt(SHARED_PREFERENCES_GDPR_CONSENT, currentConsent.ordinal()).apply();
	}

	private void loadConsent() {
		// Defaults to Unknown when nothing has been stored.
		this.currentConsent = ConsentStatus.valueOf(this.sharedPreferences.getInt(SHARED_PREFERENCES_GDPR_CONSENT, ConsentStatus.Unknown.ordinal()));
	}

	private void checkAndTriggerCallbacks() {
		// Uses the same condition as immediate delivery. Each queued callback runs once, and then
		// the list is cleared.
		if (isAdTrackingLimited != null && !shouldAskForConsent()) {
			for (OnConsentResolvedCallback c: callbacks) {
				c.onConsentResolved(getCurrentConsent());
			}
			callbacks.clear();
		}
	}

	private void checkAndTriggerListeners() {
		// The status is checked first and the should-ask flag second; each group of notifications
		// fires only when its value differs from the last one reported.
		if (lastConsentStatus != getCurrentConsent()) {
			lastConsentStatus = getCurrentConsent();
			triggerConsentStatusListeners();
		}

		if (lastShouldAskForConsentValue != shouldAskForConsent()) {
			lastShouldAskForConsentValue = shouldAskForConsent();
			triggerShouldAskListeners();
		}
	}

	private void triggerConsentStatusListeners() {
		for (OnShouldAskForConsentListener listener: listeners) {
			listener.gdprConsentStatusUpdated(getCurrentConsent());
		}
	}

	private void triggerShouldAskListeners() {
		for (OnShouldAskForConsentListener listener: listeners) {
			listener.shouldAskForConsentUpdated(shouldAskForConsent());
		}
	}

	@WorkerThread
	private void fetchAdID(Context context) {
		// Treated as limited unless the advertising id info says otherwise; the field changes once,
		// when the answer is known.
		boolean limited = true;
		try {

			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			limited = adInfo.isLimitAdTrackingEnabled();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Google Play services is not available entirely.
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception leaves true here, which makes shouldAskForConsent false and turns a stored
		// Unknown into NotApplicable.
		isAdTrackingLimited = limited;
	}

	/**
	 * Gathers listeners and callbacks before the instance exists.
	 */
	public static class Builder {
		Context context;
		Set<OnShouldAskForConsentListener> listeners = new HashSet<>();
		List<OnConsentResolvedCallback> callbacks = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public void addOnConsentResolvedCallback(OnConsentResolvedCallback callback) {
			if (callback != null) {
				callbacks.add(callback);
			}
		}

		public void addListener(OnShouldAskForConsentListener listener) {
			if (listener != null) {
				listeners.add(listener);
			}
		}

		public GDPRHelper build() {
			// Only the first build uses its context; later builds just add their listeners and
			// callbacks to the existing instance.
			if (GDPRHelper.instance == null) {
				GDPRHelper.instance = new GDPRHelper(this.context);
			}

			for (OnShouldAskForConsentListener listener: listeners) {
				GDPRHelper.instance.addListener(listener);
			}

			for (OnConsentResolvedCallback callback: callbacks) {
				// Goes through the instance's own rule. On a new instance the tracking answer is
				// still pending, so these callbacks are queued.
				GDPRHelper.instance.addOnConsentResolvedCallback(callback);
			}

			return GDPRHelper.instance;
		}
	}

}
