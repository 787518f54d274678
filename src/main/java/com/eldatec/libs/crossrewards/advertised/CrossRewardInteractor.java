/*
 * Holds the advertised app's reward flag and token in SharedPreferences and checks reward requests
 * that arrive either as a direct broadcast or as an install referrer string. While the advertiser
 * ids are unset, an incoming intent is saved as JSON and replayed by the next getHasReward call.
 * collect clears the reward and broadcasts the token back to the advertiser's receiver. The ids
 * and the listener are static, so each constructor call overwrites them for every instance.
 * hasReward and token are reloaded from preferences before they are used.
 */
package com.eldatec.libs.crossrewards.advertised;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("DefaultFileTemplate")
class CrossRewardInteractor {
    private static final String KEY_HAS_REWARD = "has_reward";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FROM = "from";
    private static final String KEY_SAVED_INTENT = "saved_intent";

    private static final String PACKAGE_ADVERTISER = "com.eldatec.libs.crossrewards.advertiser";
    private static final String ACTION_GIVE_REWARD = ".perform.GIVE_REWARD";
    private static final String REWARD_BROADCAST_RECEIVER = ".RewardInformationBroadcastReceiver";


    private Context context;
    private SharedPreferences preferences;

    /**
     * These are static, so they are shared across instances and set again by each constructor
     * call.
     */
    private static String appId;
    private static String advertiserAppId;
    private static String advertiserAppBundle;

    private static ICrossRewardListener listener;

    private boolean hasReward;
    private String token;


    CrossRewardInteractor(Context context, SharedPreferences prefs, String appId, String advertiserAppId, String advertiserAppBundle) {
        this.context = context;
        this.preferences = prefs;
        CrossRewardInteractor.appId = appId;
        CrossRewardInteractor.advertiserAppId = advertiserAppId;
        CrossRewardInteractor.advertiserAppBundle = advertiserAppBundle;

        // Loads the persisted reward flag and token, so a pending reward survives a process
        // restart.
        restore();
    }

    boolean getHasReward() {
        // A saved intent is replayed once. Method 1 goes to requestReward and method 2 to
        // calledFromTracker; if the ids are still unset, the intent is simply saved again.
        if (hasSavedIntent()) {
            CrossRewardInteractor.SavedIntent intent = consumeSavedIntent();
            switch (intent.method) {
                case 1:
                    requestReward(intent.buildFakeIntent());
                    break;
                case 2:
                    calledFromTracker(intent.buildFakeIntent());
                    break;
                default:
                    break;
            }
        }
        // Reloads after the replay, because the handlers persist their result and this instance's
        // fields may be stale.
        restore();
        return hasReward;
    }

    void setOnRewardReceivedListener(ICrossRewardListener listener) {
        CrossRewardInteractor.listener = listener;
    }

    void collect() {
        // Without a token nothing was ever requested, so there is nothing to send back.
        if (token == null) {
            return;
        }

        if (getHasReward()) {
            // The flag is cleared and persisted before the broadcast, so a second collect sees no
            // reward through getHasReward and does not send again.
            hasReward = false;
            persist();

            Intent intent = new Intent();
            // The action and the component both start with the advertiser package prefix; for
            // example, the action becomes
            // com.eldatec.libs.crossrewards.advertiser.perform.GIVE_REWARD.
            intent.setAction(PACKAGE_ADVERTISER + ACTION_GIVE_REWARD);
            intent.putExtra(KEY_FROM, appId);
            intent.putExtra(KEY_TOKEN, token);
            // This flag lets the broadcast reach the advertiser even if that app is in the stopped
            // state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setComponent(new ComponentName(advertiserAppBundle, PACKAGE_ADVERTISER + REWARD_BROADCAST_RECEIVER));
            context.sendBroadcast(intent);
        }
    }

    void requestReward(Intent intent) {
        // Until init supplies the advertiser ids, the request can't be checked, so it is stored
        // for getHasReward to replay as method 1.
        if (advertiserAppId == null || advertiserAppBundle == null) {
            saveIntent(1, intent);
            return;
        }

        // Reloads the token so that isTokenValid compares against the latest persisted one.
        restore();
        if (intent == null || !advertiserAppId.equals(intent.getStringExtra(KEY_FROM))) {
            return;
        }

        String receivedToken = intent.getStringExtra(KEY_TOKEN);
        // A missing token is ignored, and so is one equal to the stored token, so repeating the
        // same request can't grant the reward twice.
        if (!isTokenValid(receivedToken)) {
            return;
        }

        token = receivedToken;
        hasReward = true;
        persist();

        if (listener != null) {
            listener.onRewardRequested();
        }
    }

    void calledFromTracker(Intent intent) {
        if (advertiserAppId == null || advertiserAppBundle == null) {
            saveIntent(2, intent);
            return;
        }

        // The referrer is URL-decoded and then split into pairs. For example,
        // "utm_source%3Dadv%26token%3DAbC123" yields utm_source=adv and token=AbC123.
        String referrer = intent.getStringExtra("referrer");
        Map<String, String> query = decode(referrer);

        String receivedAdvertiserId = query.get("utm_source");
        if (receivedAdvertiserId == null || !advertiserAppId.equals(receivedAdvertiserId)) {
            return;
        }

        String receivedToken = query.get("token");
        if (!isTokenValid(receivedToken)) {
            return;
        }

        token = receivedToken;
        hasReward = true;

        persist();
    }

    /**
     * Keeps only the three extras the handlers read, under the same names buildFakeIntent puts
     * back. A newer saved intent replaces an older one.
     */
    private void saveIntent(int method, Intent intent) {
        CrossRewardInteractor.SavedIntent savedIntent = new CrossRewardInteractor.SavedIntent();
        savedIntent.method = method;
        savedIntent.from = intent.getStringExtra("from");
        savedIntent.token = intent.getStringExtra("token");
        savedIntent.referrer = intent.getStringExtra("referrer");

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_SAVED_INTENT, new Gson().toJson(savedIntent));
        editor.apply();
    }

    private boolean hasSavedIntent() {
        return preferences.contains(KEY_SAVED_INTENT);
    }

    /**
     * Returns null when nothing is stored; otherwise it removes the entry, so each saved intent is
     * replayed at most once.
     */
    private CrossRewardInteractor.SavedIntent consumeSavedIntent() {

        String jsonIntent = preferences.getString(KEY_SAVED_INTENT, null);
        if (jsonIntent == null) {
            return null;
        }
        CrossRewardInteractor.SavedIntent intent = new Gson().fromJson(jsonIntent, CrossRewardInteractor.SavedIntent.class);

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_SAVED_INTENT);
        editor.apply();

        return intent;
    }

    private boolean isTokenValid(String receivedToken) {
        return receivedToken != null && !receivedToken.equals(token);
    }

    /**
     * Decodes the whole string first, then splits it on & and on =. A pair without a value is
     * dropped, and any text after a second = is lost; for example, "a=1&b&c=x=y" gives {a=1, c=x}.
     * A null or undecodable input yields an empty map.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    private Map<String, String> decode(String url) {
        String decodedString = null;
        try {
            decodedString = URLDecoder.decode(url, "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Map<String, String> query = new HashMap<>();
        if (decodedString != null) {
            for (String pair : decodedString.split("&")) {
                String[] parts = pair.split("=");
                if (parts.length >= 2) {
                    query.put(parts[0], parts[1]);
                }
            }
        }

        return query;
    }

    private void persist() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_REWARD, hasReward);
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    private void restore() {
        hasReward = preferences.getBoolean(KEY_HAS_REWARD, false);
        token = preferences.getString(KEY_TOKEN, null);
    }

    /**
     * Serialized by Gson through its public fields; method records which handler should replay it.
     */
    @SuppressWarnings("unused")
    private class SavedIntent {
        public int method;
        public String token;
        public String from;
        public String referrer;

        /**
         * The rebuilt intent carries only the stored extras, with no action or component, since
         * the handlers read extras alone.
         */
        public Intent buildFakeIntent() {
            Intent intent = new Intent();

            intent.putExtra("token", token);
            intent.putExtra("from", from);
            intent.putExtra("referrer", referrer);

            return intent;
        }
    }
}
