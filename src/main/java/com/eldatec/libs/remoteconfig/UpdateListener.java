package com.eldatec.libs.remoteconfig;

/**
 * Notified of the progress of a remote config update.
 */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateUnnecessary();

    void onUpdateFailed();
}
