/*
 * Sends and receives in-process broadcasts through one LocalBroadcastManager held in a static
 * field and created on first use. Every public entry point calls init first, so the manager comes
 * from whichever Context is passed on the first call, and later contexts are ignored. publish
 * sends an Intent named by the action with an optional Bundle of extras, and listen and unregister
 * add and remove receivers for an action. The nested Broadcast builder collects flags and extras
 * on its own Intent, then sends it through the same manager.
 */
package com.eldatec.libs.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;

/**
 * Class used to publish and receive Broadcast messages though Broadcast Manager.
 *
 */
public class Broadcaster {

    /**
     * Shared by every static method and by the builder; it stays null until the first init call.
     */
    private static LocalBroadcastManager broadcastManager;

    /**
     * Synchronized so that concurrent first calls create the manager once; later calls stop at the
     * null check and never use their context.
     */
    private static synchronized void init(Context context) {
        if (broadcastManager == null) {
            Logger.log(Broadcaster.class, "Initializing");
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }
    }

    public static void publish(Context context, String action) {
        publish(context, action, null);
    }

    public static void publish(Context context, String action, Bundle data) {
        init(context);

        Intent intent = new Intent(action);
        // A null Bundle, as passed by the two-argument publish, leaves the Intent with no extras.
        if (data != null) {
            intent.putExtras(data);
        }

        Logger.log(Broadcaster.class, "Publishing: %s", action);
        broadcastManager.sendBroadcast(intent);
    }

    public static void listen(Context context, String action, BroadcastReceiver receiver) {
        init(context);

        Logger.log(Broadcaster.class, "Listener registered: %s:%s", receiver, action);
        // Each call builds a filter that matches only this one action, so listening for a second
        // action with the same receiver needs another call.
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        init(context);

        Logger.log(Broadcaster.class, "Listener unregistered: %s", receiver);
        broadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Builder for broadcast messages
     *
     * Example of use:
     *      Broadcaster.build(context, "action").addFlags(int).addExtra(String, int).publish();
     */
    public static Broadcast build(Context context, String action) {
        return new Broadcast(context, action);
    }

    /**
     * Creates its Intent at construction, and each add call changes that Intent and returns this
     * for chaining. publish may be called again and resends the same Intent with everything added
     * so far.
     */
    public static class Broadcast {
        private final Context context;
        private final Intent intent;

        public Broadcast(Context context, String action) {
            this.context = context;
            this.intent = new Intent(action);
        }

        public Broadcast addFlags(int flags) {
            this.intent.addFlags(flags);
            return this;
        }

        public Broadcast addExtra(String name, boolean value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, double value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, int value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, long value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, String value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, Bundle value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, Parcelable value) {
            this.intent.putExtra(name, value);
            return this;
        }

        public Broadcast addExtra(String name, Serializable value) {
            this.intent.putExtra(name, value);
            return this;
        }

        /**
         * Unlike the static publish, this path does not log the action.
         */
        public void publish() {
            init(context);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
