package com.eldatec.libs.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This class must be used in order to handle any player info pieces available retrieved from the third party system.
 * Use it to store and retrieve them as if it were your private shared preferences.
 *
 */
public final class PlayerInfo {

    private static final String ID_KEY = "UeiL8cofLfZBl105Pezn";

    private SharedPreferences mPreferences;
    private String mId;
    private Set<PlayerInfoListener> mListeners;

    public static PlayerInfo sInstance;

    public interface PlayerInfoListener {

        void onIdHasChanged(String id);
    }

    /**
     * Constructor
     * @param context Context
     */
    private PlayerInfo(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mId = read(ID_KEY);
        mListeners = new HashSet<>();
        sInstance = this;
    }

    public void addListener(PlayerInfoListener listener) {
        if (listener == null) {
            Logger.log(this, "Tried to add a null listener to PlayerInfo");
        } else {
            mListeners.add(listener);
        }
    }

    public boolean removeListener(PlayerInfoListener listener) {
        if (!mListeners.contains(listener)) {
            return false;
        } else {
            mListeners.remove(listener);
            return true;
        }
    }

    public void setId(String id) {
        if (id == null || id.isEmpty() || id.equals(mId)) {
            return;
        }

        mId = id;
        save(ID_KEY, mId);
        for (PlayerInfoListener listener : new ArrayList<>(mListeners)) {
            listener.onIdHasChanged(id);
        }
    }

    public String getId() {
        return mId;
    }

    /**
     * Encrypts and save key - value data into mPreferences
     * @param key String
     * @param value String
     */
    private void save(String key, String value) {
        mPreferences.edit().putString(key, Encoder.encrypt(value)).apply();
    }

    /**
     * Decrypts and returns the value stored into mPreferences, associated to a corresponding key
     * @param key String
     * @return String
     */
    private String read(String key) {
        String data = mPreferences.getString(key, null);
        if (data != null) {
            data = Encoder.decrypt(data);
        }
        return data;
    }

    /**
     * Initialize Player Info module
     * @param context Context
     * @return PlayerInfo
     */
    public static synchronized PlayerInfo init(Context context) {
        return sInstance != null ? sInstance : new PlayerInfo(context);
    }

    /**
     * Returns the PlayerInfo instance. Make sure to init PlayerInfo first by calling PlayerInfo.init(context).
     * @return PlayerInfo
     */
    public static PlayerInfo getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must init the player info module before calling this method. Start by calling PlayerInfo.init(context).");
        }
        return sInstance;
    }
}
