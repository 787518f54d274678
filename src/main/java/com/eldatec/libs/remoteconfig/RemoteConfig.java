package com.eldatec.libs.remoteconfig;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named config values: each starts at its default and takes the updates that are applied to it.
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

    /** Merges the given values into the current ones and tells the listeners. */
    @SuppressWarnings("unchecked")
    public void update(Map<String, Object> values) {
        for (UpdateListener listener : listeners) listener.onUpdateStarted();
        synchronized (this) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object current = data.get(entry.getKey());
                if (current instanceof RemoteConfigCustomDataType) {
                    ((RemoteConfigCustomDataType<Object>) current).mergeData(entry.getValue());
                } else {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (UpdateListener listener : listeners) listener.onUpdateFinished();
    }
}
