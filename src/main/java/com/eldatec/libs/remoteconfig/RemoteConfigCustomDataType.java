package com.eldatec.libs.remoteconfig;

/**
 * A config value that merges a newer (possibly partial) version of itself.
 */
public interface RemoteConfigCustomDataType<T> {
    void mergeData(T data);
}
