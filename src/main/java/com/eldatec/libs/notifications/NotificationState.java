/*
 * Holds the process-wide notification state: config, user id, opt-outs, push registration, an id
 * counter, pending events and alarm schedules. load builds the single instance on first call from
 * JSON in the manager's preferences, or empty when none is stored, and attaches the preferences
 * afterwards. Setters and adders change memory only; nothing reaches storage until save writes the
 * whole object back as JSON, so callers chain their changes and end with save(). The list and
 * counter changes are synchronized on the instance, while plain setters and the list getters are
 * not.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatec.libs.core.EventManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification state of the app, one instance per process, saved as JSON in the
 * notification manager's preferences.
 */
class NotificationState {
    /**
     * Key under which the whole state is stored as one JSON string.
     */
    private static final String PREF_STATE = "state";
    /**
     * The per-process instance; set once by load and never cleared here.
     */
    private static NotificationState instance;

    /**
     * Transient, so Gson leaves it out of the JSON and it comes back null after parsing; load sets
     * it after each parse.
     */
    private transient SharedPreferences prefs;
    private NotificationConfig config = new NotificationConfig();
    private String userId;
    /**
     * Unlike the two lists below, this starts null until setOptOuts is called or the stored JSON
     * holds a value.
     */
    private List<String> optOuts;
    private boolean debug;
    private String gcmToken;
    private long registeredOnTfg;
    private int nextId;
    /**
     * A Boolean object, so the state can hold "no value yet" (null) as well as true and false.
     */
    private Boolean lastToggleStatus;
    private List<NotificationEvent> pendingEvents = new ArrayList<>();
    private List<NotificationInfo> schedules = new ArrayList<>();

    /** Fired through EventManager each time a pending event is added. */
    static class NotificationEventAddedEvent {
    }

    /**
     * Synchronized on the class so two threads can't both find instance null and parse twice.
     * Later calls return the cached instance and ignore the context.
     */
    static synchronized NotificationState load(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(NotificationManager.PREFS_NAME, Context.MODE_PRIVATE);
            String json = prefs.getString(PREF_STATE, null);
            // No stored JSON means a fresh state with a default config and empty lists.
            instance = json == null ? new NotificationState() : NotificationManager.GSON.fromJson(json, NotificationState.class);
            instance.prefs = prefs;
        }
        return instance;
    }

    synchronized NotificationState save() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so save doesn't wait. The whole object, both lists included, is rewritten each time.
        prefs.edit().putString(PREF_STATE, NotificationManager.GSON.toJson(this)).apply();
        return this;
    }

    NotificationConfig getConfig() { return config; }
    NotificationState setConfig(NotificationConfig config) { this.config = config; return this; }
    String getUserId() { return userId; }
    NotificationState setUserId(String userId) { this.userId = userId; return this; }
    List<String> getOptOuts() { return optOuts; }
    NotificationState setOptOuts(List<String> optOuts) { this.optOuts = optOuts; return this; }
    boolean isDebug() { return debug; }
    NotificationState setDebug(boolean debug) { this.debug = debug; return this; }
    String getGcmToken() { return gcmToken; }
    NotificationState setGcmToken(String gcmToken) { this.gcmToken = gcmToken; return this; }
    Boolean getLastToggleStatus() { return lastToggleStatus; }
    NotificationState setLastToggleStatus(Boolean status) { this.lastToggleStatus = status; return this; }

    /** The registration time on the push server, 0 when not registered. */
    NotificationState setRegisteredOnTfg(long registeredOnTfg) { this.registeredOnTfg = registeredOnTfg; return this; }
    /**
     * 0 marks "not registered", so any nonzero time counts as registered.
     */
    boolean isRegisteredOnTfg() { return registeredOnTfg != 0; }
    boolean isRegisteredOnGoogle() { return gcmToken != null && !gcmToken.isEmpty(); }
    /**
     * Full registration needs both a non-empty token and a nonzero server registration time.
     */
    boolean isRegistered() { return isRegisteredOnGoogle() && isRegisteredOnTfg(); }

    /**
     * Pre-increment: a fresh state with nextId 0 hands out 1, then 2. The counter survives a
     * restart only if save is called afterwards.
     */
    synchronized int getNextId() { return ++nextId; }

    /**
     * Returns the live list, not a copy, so callers that change it bypass the lock held by the add
     * and clear methods.
     */
    List<NotificationEvent> getPendingEvents() { return pendingEvents; }

    synchronized NotificationState addPendingEvent(NotificationEvent event) {
        // The event is added before the notification fires, so a listener that reads the pending
        // list finds it.
        pendingEvents.add(event);
        EventManager.get().fire(new NotificationEventAddedEvent());
        return this;
    }

    synchronized NotificationState clearPendingEvents() { pendingEvents.clear(); return this; }

    List<NotificationInfo> getSchedules() { return schedules; }
    /** Keeps a copy: the caller reuses the same info for each of its delays. */
    synchronized NotificationState addSchedule(NotificationInfo info) { schedules.add(NotificationInfo.fromJson(info.toJson())); return this; }
    /**
     * List.remove uses equals and removes only the first match. Because addSchedule stores copies,
     * the argument must equal a stored copy, such as one taken from getSchedules.
     */
    synchronized NotificationState removeSchedule(NotificationInfo info) { schedules.remove(info); return this; }
}
