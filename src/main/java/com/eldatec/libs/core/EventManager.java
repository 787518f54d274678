/*
 * Delivers event objects on the Android main thread to listeners held by one process-wide
 * instance. register and unregister change a LinkedHashSet under the instance lock, so listeners
 * see events in registration order and a listener added twice is kept once. fire posts a task that
 * copies the set under the lock, then calls each listener outside the lock until one returns true
 * to consume the event. A listener that throws is logged and skipped.
 */
package com.eldatec.libs.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class EventManager {

    private final static EventManager instance = new EventManager();

    private final Set<EventListener> listeners = new LinkedHashSet<EventListener>();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    public synchronized void register(EventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Matches only the exact runtime class, so subclasses of clazz stay registered; removal goes
     * through the iterator to avoid ConcurrentModificationException.
     */
    public synchronized void unregister(Class<?> clazz) {
        for (Iterator<EventListener> iterator = listeners.iterator();
             iterator.hasNext();) {
            EventListener listener = iterator.next();
            if (clazz.equals(listener.getClass())) {
                iterator.remove();
            }
        }
    }

    public void fire(final Object event) {
        Logger.log(this, "Firing event: %s", event);
        // The event is logged before this check, so null events are logged but never posted.
        if (event == null) return;

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<EventListener> current;
                synchronized (EventManager.this) {
                    // The copy lets listeners register or unregister while an event is being
                    // delivered, without changing that delivery.
                    current = new ArrayList<EventListener>(listeners);
                }
                for (EventListener listener : current) {

                    try{
                        if (listener.onEventReceived(event)) {
                            Logger.log(this, "Event listener %s consumed event %s", listener, event);
                            break;
                        }
                    } catch (Exception exc) {
                        Logger.warn(this, "Event listener threw exception", exc);
                        continue;
                    }
                }
            }
        });
    }

    public static EventManager get() {
        return instance;
    }
}
