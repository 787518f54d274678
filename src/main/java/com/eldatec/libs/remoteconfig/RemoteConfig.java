package com.eldatec.libs.remoteconfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named config values, each at its default: nothing here fetches remote updates, so the
 * registered listeners are kept for a source that would.
 */
public class RemoteConfig {
    private final Map<String, Object> data = new HashMap<>();
    private final Set<UpdateListener> listeners = new LinkedHashSet<>();

    public synchronized boolean hasDefaultValue(String name) {
        return data.containsKey(name);
    }

    public synchronized void defineDefaultValue(String name, Object value) {
        data.put(name, value);
    }

    public synchronized Object getData(String name) {
        return data.get(name);
    }

    public synchronized void registerListener(UpdateListener listener) {
        listeners.add(listener);
    }
}
