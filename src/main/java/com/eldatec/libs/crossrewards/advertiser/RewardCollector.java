/*
 * Advertiser side of the exchange. openAdvertisedApp issues a random token and stores it with the
 * advertised app id. If the app is installed, the token is broadcast to it and the app is
 * launched; otherwise its Play store page opens with the token in the referrer. rewardReceived
 * accepts the return broadcast only when both the sender id and the token match, and collect hands
 * out that reward once. All state lives in the "reward_collector" preferences.
 */
package com.eldatec.libs.crossrewards.advertiser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.security.SecureRandom;
import java.util.Random;

public class RewardCollector {

    private static final String KEY_HAS_REWARD = "has_reward";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_FROM = "from";

    private static final String PACKAGE_CROSS_REWARD = "com.eldatec.libs.crossrewards.advertised";
    private static final String CROSS_REWARD_ACTION = ".perform.ASK_REWARD";
    private static final String CROSS_REWARD_RECEIVER = ".CrossRewardReceiver";

    Context context;
    private boolean hasReward;
    SharedPreferences preferences;
    private String appId;
    private String token;
    private String advertisedAppId;

    public RewardCollector(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("reward_collector", Context.MODE_PRIVATE);

        restore();
    }

    /**
     * appId is not persisted, so it must be set after each construction, before any app is opened;
     * otherwise null goes out as the sender id.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAdvertisedAppId() {
        return this.advertisedAppId;
    }

    public void rewardReceived(Intent intent) {
        // advertisedAppId comes either from preferences at construction or from the last
        // openAdvertisedApp, so only the app opened most recently can grant the reward.
        if (intent == null || advertisedAppId == null || !advertisedAppId.equals(intent.getStringExtra(KEY_FROM))) {
            return;
        }

        String receivedToken = intent.getStringExtra(KEY_TOKEN);
        // The token must equal the one issued for that opening; the advertised side sends it back
        // unchanged.
        if (receivedToken == null || !receivedToken.equals(token)) {
            return;
        }

        hasReward = true;
        persist();
    }

    public boolean collect() {
        // Reloads first, so a reward persisted by another instance is seen.
        restore();

        // Returns true at most once per reward, because the flag is cleared and persisted before
        // returning.
        boolean shouldReward = hasReward;
        hasReward = false;
        persist();

        return shouldReward;
    }

    public void openAdvertisedApp(String packageName, String advertisedAppId) {
        this.advertisedAppId = advertisedAppId;

        // Generate the token the advertised app must send back for the reward to be granted.
        generateToken();

        PackageManager manager = context.getPackageManager();
        Intent broadcastIntent = manager.getLaunchIntentForPackage(packageName);

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launch activity. In that case the token travels through the store referrer instead of a
        // broadcast.
        if (broadcastIntent != null) {
            // Perform reward request
            sendRewardRequest(context, packageName);

            context.startActivity(broadcastIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlayUri(packageName));
            context.startActivity(intent);
        }
    }

    @SuppressWarnings("HardCodedStringLiteral")
    Uri getGooglePlayUri(String packageName) {
        // With appId "adv" and token "AbC123", the link ends in
        // &referrer=utm_source%3Dadv%26token%3DAbC123. The encoded = and & keep both pairs inside
        // the single referrer value.
        return Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D" + appId + "%26token%3D" + token);
    }

    private void generateToken() {
        // Eight characters drawn from 62 symbols. The token is persisted at once, together with
        // advertisedAppId, so a reply that arrives after a restart still matches.
        this.token = random(8);

        persist();
    }

    private void sendRewardRequest(Context context, String advertisedPackageName) {
        Intent intent = new Intent();

        intent.setAction(PACKAGE_CROSS_REWARD + CROSS_REWARD_ACTION);
        intent.putExtra(KEY_FROM, appId);
        intent.putExtra(KEY_TOKEN, token);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Targets the receiver class inside the advertised app's package,
        // com.eldatec.libs.crossrewards.advertised.CrossRewardReceiver.
        intent.setComponent(new ComponentName(advertisedPackageName, PACKAGE_CROSS_REWARD + CROSS_REWARD_RECEIVER));

        context.sendBroadcast(intent);
    }

    private void persist() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_HAS_REWARD, hasReward);
        editor.putString(KEY_TOKEN, token);
        // advertisedAppId is stored under the from key, and restore reads it back from there for
        // the sender check.
        editor.putString(KEY_FROM, advertisedAppId);
        editor.apply();
    }

    private void restore() {
        hasReward = preferences.getBoolean(KEY_HAS_REWARD, false);
        token = preferences.getString(KEY_TOKEN, null);
        advertisedAppId = preferences.getString(KEY_FROM, null);
    }

    private static String random(int stringLength) {
        // Letters and digits only: the token goes through the store link and back unchanged.
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        // SecureRandom makes the token hard to predict, and matching the token is the only proof
        // rewardReceived checks.
        Random random = new SecureRandom();
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < stringLength; i++) {
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }

        return builder.toString();
    }
}
