package com.eldatec.libs.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.localytics.android.SupportedPlatforms;
import com.localytics.android.TopazClient;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.monitoring.Monitoring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * The main class used for mobile analytics.  This class handles sharing data
 * between the various mobile analytics plugins. This class is also responsible
 * for sending all data to the proper servers.
 * <p>
 *     TODO: JavaDoc this
 * </p>
 */
public class AnalyticsManager {
	protected static AnalyticsManager instance;

	public static final String SHARED_PREFERENCE_TAG = "Analytics";

    public static final Gson GSON = new Gson();

	private static final String PREF_PENDING_EVENTS = "pending_events";
    private static final String EVENT_SEPARATOR = "<#!E!#>";

    private final List<AnalyticsProvider> analyticsProviders;
	private final Set<AnalyticsEventModifier> eventModifiers;
	private final Set<AnalyticsHeaderModifier> headerModifiers;
	private final Set<AnalyticsSessionListener> sessionListeners;
	private final Set<AnalyticsListener> listeners;
	private final Context context;

	private SharedPreferences sharedPrefs;
	private GDPRHelper gdprHelper;
	private boolean debug;
	/**
	 * Counts nested startSession calls minus endSession calls; a session is open only while this
	 * is above zero.
	 */
	private int sessionRefCount;

	/**
	 * Init the main analytics library.
	 * TODO: Update java doc
	 * Note that the Flurry api key can be passed as 'null'. In that case, Flurry will not be
	 * added to the analytics object.
	 *
	 * @param flurryApiKey	The Flurry api key, or null
	 * @param enableTopaz    true if Topaz is the main analytics system
	 * @param context       The parent context
	 * @param singleActivity    Whether the game runs in only one activity (Topaz specific)
	 * @param isDebug       true if verbose debug information should be generated
	 * @param platform		The platform. Use SupportedPlatform.GOOGLE
     * @param gdprHelper The gdpr helper. This determines whether or not to allow a certain service
     *                   or component to initialise. Must not be null.
	 */
	protected AnalyticsManager(String flurryApiKey, boolean enableTopaz,
                               Context context, boolean isDebug, boolean singleActivity,
                               SupportedPlatforms platform, GDPRHelper gdprHelper) {
		// Init vars
		this.context = context.getApplicationContext();
		analyticsProviders = new ArrayList<>();
		eventModifiers = new LinkedHashSet<>();
		headerModifiers = new LinkedHashSet<>();
		sessionListeners = new LinkedHashSet<>();
		listeners = new LinkedHashSet<>();
		sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
		this.gdprHelper = gdprHelper;

		// Init trackers
		debug = isDebug;
		if (enableTopaz) {
            analyticsProviders.add(new TopazAnalytics(singleActivity, platform));
        }

		Assert.assertNotNull("You must set the gdprHelper", gdprHelper);

		// Flurry
        if (flurryApiKey != null) {
            analyticsProviders.add(new FlurryAnalytics(flurryApiKey, gdprHelper));
        }

		// Set up the monitoring
		Monitoring.init(context).withDebug(debug).build();

		// Record the first run and the activation date at the first launch
		AnalyticsInfoRetriever.isFirstRun(context);
		AnalyticsInfoRetriever.getActivationDate(context);

		// Subscribe to gdpr
        AnalyticsGDPRSubscriber.subscribe(this, gdprHelper);
	}

	/**
	 * Gets the AnalyticsManager instance
	 */
	public static AnalyticsManager getInstance() {
		if( instance == null ) {
			throw new IllegalArgumentException( "You must call init() first" );
		}
		return instance;
	}

	/**
	 * //TODO: Update javaDoc
	 * Starts a session with the analytics system.
	 */
	public synchronized void startSession(final Activity activity) {
		// Update number of open sessions
		sessionRefCount++;
		Logger.log( this, "Start session requested; refCount=" + sessionRefCount );

		// Check if this is a nested session
		if( sessionRefCount > 1 ) {
			// Nested starts only bump the count, so providers, listeners and the pending-event
			// flush run once per outermost session.
			return;
		}

		// Start session
		for (AnalyticsProvider provider : analyticsProviders) {
			provider.startSession(activity);
		}

		// Notify listeners
		for( AnalyticsSessionListener listener : sessionListeners ) {
			listener.onSessionStarted();
		}

		for( AnalyticsListener listener : listeners ) {
			listener.onSessionStarted();
		}

		// Send pending events
        flushPendingEvents();
		sharedPrefs.edit().putLong(AnalyticsInfoRetriever.KEY_LAST_ACCESS, System.currentTimeMillis()).apply();

		// Start monitoring crash/ANRs
		Monitoring.onStart();
    }

	/**
	 * Ends a session with the analytics system.
	 */
	public synchronized void endSession(Activity activity) {
		// Update number of open sessions
		sessionRefCount--;
		Logger.log( this, "End session requested; refCount=" + sessionRefCount );

		// Check if there are still pending users for the session
		if( sessionRefCount > 0 ) {
			// Only the call that brings the count to zero or below closes the providers.
			return;
		}

		// Reset session count
		sessionRefCount = 0;

		// End session
		for (AnalyticsProvider provider : analyticsProviders) {
			provider.endSession(activity);
		}

		// Notify listeners
		for( AnalyticsSessionListener listener : sessionListeners ) {
			listener.onSessionEnded();
		}

		for( AnalyticsListener listener : listeners ) {
			listener.onSessionEnded();
		}

		// Stop monitoring crash/ANRs
		Monitoring.onStop();
	}

	/**
	 * Tags an event. If a session is not currently running, the event will be added to a
     * queue and automatically send when a session is next started.
     *
	 * @param eventName The name of the event
	 */
	public void sendEvent(String eventName) {
		sendEvent(eventName, null);
	}

	/**
	 * Tags an event and provides extra information about it. If a session is not currently
     * running, the event will be added to a queue and automatically send when a session is
     * next started.
     *
	 * @param eventName The name of the event
	 * @param params 	String dictionary containing info related to the event
	 */
	public void sendEvent(String eventName, Map<String, String> params){
		// Validate name
		if( eventName == null ) {
			Logger.warn( this, "Sending Null event" );
			return;
		}

		// Notify all interceptors
		for( AnalyticsListener listener : listeners ) {
			// Listeners see the event before invalid parameters are stripped or modifiers run, and
			// even when it ends up queued.
			listener.onEventPosted(eventName, params, false);
		}

		//TODO: Add a check for consent before sending the event here?
		// Add the event to the analytics providers
		sendEventInternal(eventName, params);
	}

    /**
     * Tags an event and will attempt to ensure that this event only gets sent once in the lifetime
     * of the install. The value is ignored if the event has already been sent.
     * <p>
     *     If a session is not currently running, the event will be added to a queue and
     *     automatically send when a session is next started.
     * </p>
     *
     * @param eventName the Name of the event
     *
     * @return whether the event was sent
     */
    public boolean sendEventOnce(String eventName) {
        return sendEventOnce(eventName, null);
    }

    /**
     * Tags an event and will attempt to ensure that this event only gets sent once in the lifetime
     * of the install. The value is ignored if the event has already been sent.
     * <p>
     *     If a session is not currently running, the event will be added to a queue and
     *     automatically send when a session is next started.
     * </p>
     *
     * @param eventName the Name of the event
     * @param params    the Params, may be null
     *
     * @return whether the event was sent
     */
    public boolean sendEventOnce(String eventName, Map<String, String> params) {
        // Validate name
        if( eventName == null ) {
            Logger.warn( this, "Sending Null event" );
            return false;
        }

        // Notify all interceptors
        for( AnalyticsListener listener : listeners ) {
            listener.onEventPosted(eventName, params, true);
        }

        return sendEventOnceInternal(eventName, params);
    }

    private boolean sendEventOnceInternal(String eventName, Map<String, String> params) {
        // Check if the event has already been sent
        if (!sharedPrefs.getBoolean(eventName, false)) {
            // Send the actual event
			if (isSessionOpen()) {//TODO: move this inside sendEventInternal
				sendEventInternal(eventName, params);
				// Mark as sent
				sharedPrefs.edit().putBoolean(eventName, true).apply();

			} else {
				// Queued as unique without setting the flag, so repeated calls before a session
				// starts queue duplicates; the flush replays them through sendEventOnceInternal,
				// which sends only the first.
				addPendingEvent(eventName, params, true);
			}
            // True means sent or queued, not necessarily delivered.
            return true;
        } else {
            return false;
        }
    }

	private void sendEventInternal(String eventName, Map<String, String> params) {
		// Queue the event if no session is open
		if (!isSessionOpen()) {
            // Queued parameters are stored as given, before empty entries are removed and before
            // modifiers run; both happen at flush time.
            addPendingEvent(eventName, params, false);
            return;
        }

		// Check varargs
		if( params != null ) {
			// Check parameters, on a copy, as the caller's map may be read-only
			params = new LinkedHashMap<>( params );
			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			while( iterator.hasNext() ) {
				// Get key/value
				Map.Entry<String, String> current = iterator.next();
				String key = current.getKey();
				String value = current.getValue();

				// Check validity
				if( TextUtils.isEmpty( key ) || TextUtils.isEmpty( value ) ) {
					// Log warning
					Logger.warn( this, "Send event '%s' - Removing invalid attribute: '%s'='%s'", eventName, key, value );

					// Remove attribute
					iterator.remove();
				}
			}
		}

		// Send event
		try {
			// Modify parameters
			params = callEventModifiers( eventName, params );

			// Send event to each provider
			for (AnalyticsProvider provider : analyticsProviders) {
				provider.sendEvent(eventName, params);
			}

            Logger.log( this, "Event %s - Params: %s", eventName, params );
        } catch( Exception e ) {
            // Only catch if we are not debugging. If we are, the exception needs to be thrown
            if( debug ) {
                // In release builds a failing provider or modifier silently drops the event for
                // any later providers in the loop.
                throw e;
            }
        }
	}

	/**
	 * Calls the registered event modifiers.  The list of parameters may be null.  If
	 * there are modifiers and no parameters, a list of parameters will be created and
	 * returned.  Otherwise, the same parameters list is returned.
	 */
	private Map<String, String> callEventModifiers( String name, Map<String, String> params ) {
		// Check if there are no modifiers
		if( eventModifiers.isEmpty() ) {
			return params;
		}

		// Create list if need be
		if( params == null ) {
			// A new map is needed so modifiers can add keys to events sent with null params.
			params = new HashMap<>();
		}

		// Loop through all modifiers
		for( AnalyticsEventModifier modifier : eventModifiers ) {
			modifier.editParameters( name, params );
		}
		return params;
	}

	/**
	 * Tracks when a screen is viewed. This will only work with plugins that support this
	 * feature (eg. Topaz)
	 *
	 * @param screenName The name of the screen
	 */
	public void trackScreen(String screenName){
		// Track screen in every provider
		try {
			for (AnalyticsProvider provider : analyticsProviders) {
				provider.trackScreen(screenName);
			}
            Logger.log( this, "Track screen %s", screenName );
        } catch( IllegalStateException e ) {
            // Only catch if we are not debugging. If we are, the exception needs to be thrown
            if( debug ) {
                throw e;
            }
        }
	}

	private void flushPendingEvents() {
        Event[] pendingEvents = getPendingEvents();
        if( pendingEvents != null ) {
            Logger.log( this, "Flushing pending events now" );
            for( Event event : pendingEvents ) {
                // Listeners were notified when the event was posted.
                if( event.unique ) {
                    sendEventOnceInternal( event.name, event.params );
                } else {
                    sendEventInternal( event.name, event.params );
                }
            }

            // Remove shared pref value
            sharedPrefs.edit().remove( PREF_PENDING_EVENTS ).apply();
        }
    }

	/**
	 * Checks if the analytics system is in debugging mode.  Useful for
	 * knowing whether to show debug specific variables or not.
	 * @return True if analytics is in debug mode.  False otherwise
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Adds a custom event modifier to further manipulate events.  For example, this
	 * can be used to add a varying variable to the event parameters to distinguish
	 * between users.  Events can manipulate events in any manner they like, however
	 * they cannot stop the tag of an event.
	 *
	 * @param   modifier The modifier you want to attach
	 */
	public void addEventModifier( AnalyticsEventModifier modifier ){
		// Validate input
		if( modifier == null ) {
			// Throw if debug
			if( debug ) {
				throw new IllegalArgumentException( "The modifier cannot be null" );
			}

			// Ignore
			return;
		}

		// Add modifier
		eventModifiers.add( modifier );
	}

    /**
     * Removes a custom event modifier
     */
    public void removeEventModifier(AnalyticsEventModifier modifier) {
        eventModifiers.remove(modifier);
    }

	/**
	 * Gets the list of all event modifiers.  This list should NOT be edited
	 * directly.
	 * @return The list of current event modifiers.  This list should NOT be edited
	 *			directly.
	 */
	Set<AnalyticsEventModifier> getEventModifiers() {
		return eventModifiers;
	}

	/**
	 * Adds a custom header modifier to the analytics system.  The header modifier
	 * will modify the headers of a post to the analytics server.
	 *
	 * @param modifier The header modifier you want to attach
	 */
	public void addHeaderModifier( AnalyticsHeaderModifier modifier ){
		// Validate input
		if( modifier == null ) {
			// Throw if debug
			if( debug ) {
				throw new IllegalArgumentException( "The modifier cannot be null" );
			}

			// Ignore
			return;
		}

		// Add modifier
		headerModifiers.add( modifier );
	}

    /**
     * Removes a header modifier
     */
    public void removeHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.remove(modifier);
    }


	/**
	 * Creates a header to be attached to a post request to deliver to the server.
	 * The header will be based off of registered header modifiers.
	 * @return The header for the server data
	 */
	public Map<String, String> createHeader() {
		// Create empty header
		Map<String, String> header = new HashMap<>();

		// Check if no header modifiers
		if( headerModifiers.isEmpty() ) {
			return header;
		}

		// Modify header
		try {
			for (AnalyticsHeaderModifier modifier : headerModifiers) {
				if (modifier != null) {
					modifier.editHeader(header);
				}
			}
		} catch( Exception e ) {
			// Throw if debug
			if( debug ) {
				throw e;
			}
		}

		// Return header
		return header;
	}

    /**
     * Adds the listener to analytics. This listener cannot be null.
     * <p>
     *     Note: This method was deprecated as it has been replaced by the more generic
     *     {@link #addListener(AnalyticsListener)}
     * </p>
     */
    @Deprecated
    public void addSessionListener(AnalyticsSessionListener listener) {
        // Validate input
        if( listener == null ) {
            // Throw if debug
            if( debug ) {
                throw new IllegalArgumentException( "The listener cannot be null" );
            }
            // Ignore
            return;
        }

        // Add listener
        sessionListeners.add(listener);
    }

    /**
     * Removes the given analytics listener.
     * <p>
     *     Note: This method was deprecated as it has been replaced by the more generic
     *     {@link #removeListener(AnalyticsListener)}
     * </p>
     */
    @Deprecated
    public void removeSessionListener(AnalyticsSessionListener listener) {
        sessionListeners.remove(listener);
    }

    /**
     * Adds an {@link AnalyticsListener} to listen for any analytic events.
     */
    public void addListener(AnalyticsListener listener) {
		// Validate input
		if (listener == null) {
			// Throw if debug
			if (debug) {
                throw new IllegalArgumentException( "The listener cannot be null" );
			}

            // Ignore, log warning
			Logger.warn(this, "Tried to add a null analytics listener");
		} else {
			// Add listener
			listeners.add(listener);
		}
	}

    /**
     * Removes the given {@link AnalyticsListener} from the collection of listeners.
     */
    public void removeListener(AnalyticsListener listener) {
        listeners.remove(listener);
    }

	private boolean isSessionOpen() {
		return sessionRefCount > 0;
	}

    private synchronized void addPendingEvent(String event, Map<String, String> params, boolean unique) {
        // Log
        Logger.warn( this, "Event '%s' will be sent when a session is started - Params: %s", event, params );

        // Serialise event
        Event eventObject = new Event(event, params, unique);
        String json = GSON.toJson(eventObject);

        // Check if existing events
        String existingEvent = sharedPrefs.getString( PREF_PENDING_EVENTS, null );
        // Events are appended as JSON joined by EVENT_SEPARATOR; a separator string inside an
        // event name or value would split that event wrongly on read.
        if( !TextUtils.isEmpty( existingEvent ) ) {
            // Update events
            json = existingEvent + EVENT_SEPARATOR + json;
        }

        // Save json
        sharedPrefs.edit().putString( PREF_PENDING_EVENTS, json ).apply();
    }

    @Nullable
    private Event[] getPendingEvents() {
        // Get all pending events
        String existingEvent = sharedPrefs.getString( PREF_PENDING_EVENTS, null );
        if( TextUtils.isEmpty( existingEvent ) ) {
            return null;
        }

        // Split events
        String[] jsonEvents = existingEvent.split( EVENT_SEPARATOR );

        // Convert to actual objects
        Event[] events = new Event[jsonEvents.length];
        for( int i = 0; i < jsonEvents.length; i++ ) {
            // One unparsable entry throws and aborts the whole flush, leaving the stored queue in
            // place.
            events[i] = GSON.fromJson( jsonEvents[i], Event.class );
        }
        return events;
    }

	/**
	 * Returns true if this is the first time the game has been opened.
	 */
    @Deprecated
	public boolean isFirstRun() {
		return AnalyticsInfoRetriever.isFirstRun( context );
	}

	/**
	 * Gets the requested user info from analytics.  If the info type is not
	 * supported or otherwise unavailable, null will be returned.
	 * @param info The user info you want retrieved
	 * @return The requested user info from analytics or null if it is not
	 *          supported
	 */
    @Deprecated @Nullable
	public String getInfo( AnalyticsInfo info ) {
		return getInfo(info, null);
	}

	/**
	 * Gets the requested user info from analytics.  If the info type is not
	 * supported or otherwise unavailable, the default value will be returned.
	 * @param info The user info you want retrieved
	 * @param defaultValue The default value if the supplied AnalyticsInfo is not supported
	 * @return The requested user info from analytics or the defaultValue if it is not
	 *          supported
	 */
    @Deprecated
	public String getInfo( AnalyticsInfo info, String defaultValue ) {
		// TODO: Can this be removed now?
		if( info == AnalyticsInfo.IS_FRESH_INSTALL ) {
			// Returned as "true" or "false".
			return String.valueOf( isFirstRun() );
		}

		// Get topaz info
		String value = TopazClient.getInfo( info.name() );

		// Return default if empty
		if( TextUtils.isEmpty( value ) ) {
			// Both null and empty results from Topaz fall back to the default.
			value = defaultValue;
		}

		// Return value
		return value;
	}

	/**
	 * Initializes analytics for use.  This can be used to set up the main Analytics
	 * library with various plugins.
	 * //TODO: javadoc
	 * @param context The context you are initializing analytics from
	 */
	public static Builder init(Context context, @NonNull GDPRHelper gdprHelper) {
		return new Builder( context, gdprHelper );
	}

	/**
	 * The builder class for setting up a new AnalyticsManager.
	 */
	public static class Builder {
		private Context context;
		private String flurryId;
		private boolean useTopaz = false;
		private boolean singleActivity;
		private boolean isDebug;
		private Set<AnalyticsEventModifier> eventModifiers;
		private Set<AnalyticsHeaderModifier> headerModifiers;
		private SupportedPlatforms platform;
		private GDPRHelper gdprHelper;

		protected Builder(Context context, @NonNull GDPRHelper gdprHelper) {
			this.context = context;
			eventModifiers = new HashSet<>();
			headerModifiers = new HashSet<>();
			platform = SupportedPlatforms.GOOGLE;
			this.gdprHelper = gdprHelper;
		}

		/**
		 * Does nothing; the google analytics id is ignored.
		 */
		public Builder withGoogleAnalytics(String gaId) {
			return this;
		}

		/**
		 * Does nothing; the retention days are ignored.
		 *
		 * @param retentionDays An array of retention days in ascending order.
		 */
        @Deprecated
		public Builder withRetention(int[] retentionDays) {
			return this;
		}

        /**
         * Init Topaz as our main analytics provider
         * <p>
         *     Note: The boolean 'debug' is no longer used and can be removed.
         * </p>
         *
         * @param debug (Deprecated) This is no longer used and you can just use {@link #withTopaz(boolean)}
         * @param singleActivity Whether the game runs in a single activity only
         *
         * @return This builder object
         */
        @Deprecated
        public Builder withTopaz(boolean debug, boolean singleActivity) {
            return withTopaz(singleActivity);
        }

		/**
		 * Init Topaz as our analytics provider
		 *
		 * @param singleActivity Whether the game runs in a single activity only
		 * @return This builder object
		 */
		public Builder withTopaz(boolean singleActivity) {
			useTopaz = true;
			this.singleActivity = singleActivity;
			return this;
		}

		/**
		 * Adds Flurry as one of the analytics providers
		 * @param flurryId The flurry api key
		 * @return This builder object
		 */
		public Builder withFlurry(String flurryId) {
			this.flurryId = flurryId;
			return this;
		}

		/**
		 * Sets Analytics in debug mode.  This will produce many log statements but
		 * make it much easier to debug Analytics.
		 * @param isDebug True if Analytics should be in debug mode
		 * @return This builder object
		 */
		public Builder withDebug(boolean isDebug) {
			this.isDebug = isDebug;
			return this;
		}

		/**
		 * Adds a new event modifier.
		 * <p>
		 * Note: Event modifiers affect all platforms.
		 *
		 * @return This builder object
		 */
		public Builder withModifier(AnalyticsEventModifier modifier) {
			// A null modifier is kept here and filtered by addEventModifier, which throws in debug
			// mode.
			eventModifiers.add(modifier);
			return this;
		}

		/**
		 * Adds a new header modifier.
		 * <p>
		 * Note: Header modifiers only affect Topaz.
		 *
		 * @return This builder object
		 */
		public Builder withModifier(AnalyticsHeaderModifier modifier) {
			headerModifiers.add(modifier);
			return this;
		}

		/**
		 * Sets the platform that is supported by this configuration (currently only relevant for
		 * Topaz)
		 *
		 * @return This builder object
		 */
		public Builder withPlatform(SupportedPlatforms platform) {
			// A null platform is ignored in release builds, keeping the previous or default GOOGLE
			// value; the debug check uses the flag set so far, so call withDebug first.
			if (platform == null) {
				if( isDebug ) {
					throw new IllegalArgumentException( "Platform cannot be null" );
				}
			} else {
				this.platform = platform;
			}
			return this;
		}

		/**
		 * Sets up all basic events for all asked plugins
		 */
		public AnalyticsManager finishInit() {
			// Set instance
			instance = new AnalyticsManager(flurryId, useTopaz, context, isDebug, singleActivity, platform, gdprHelper);

			// Set modifiers
			for (AnalyticsEventModifier modifier : eventModifiers) {
				instance.addEventModifier(modifier);
			}
			for (AnalyticsHeaderModifier modifier : headerModifiers) {
				instance.addHeaderModifier(modifier);
			}

			return instance;
		}
	}

	/**
	 * A queued event, stored as JSON until a session starts.
	 */
	static class Event {
		String name;
		Map<String, String> params;
		boolean unique;

		Event(String name, Map<String, String> params, boolean unique) {
			this.name = name;
			this.params = params;
			this.unique = unique;
		}
	}
}
