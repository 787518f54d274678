// Stand-in for GCM's InstanceID (not served): issues one token per sender, kept in preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_SENDER");
        String key = authorizedEntity + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // The stub makes the token locally from the sender and a random id, while the real
            // InstanceID gets it from Google's servers.
            token = authorizedEntity + ":" + UUID.randomUUID();
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
