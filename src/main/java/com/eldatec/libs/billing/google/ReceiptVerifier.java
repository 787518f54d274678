/*
 * Sends purchases to a receipt-verification backend and keeps two lists in private shared
 * preferences: purchases still waiting for an answer and purchases the backend confirmed.
 * verifyReceipt first records the purchase as unverified, then starts one AsyncTask per server
 * address, all sharing one SyncData. The first definitive answer ends the round, cancels the other
 * tasks and drops the unverified entry. A round in which every task fails is rescheduled on a
 * Timer with a doubling delay capped at 32 seconds. A confirmed answer must pass a signature check
 * against an embedded public key before the purchase joins the verified list. Methods that read or
 * write the stored lists are synchronized on the verifier.
 */
package com.eldatec.libs.billing.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.core.Logger;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiptVerifier {
    /**
     * Passed to Security.generatePublicKey in verifySignature; server answers must verify against
     * it.
     */
    private static final String SECURITY_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkeGFEkVxvwsA4B6DdId9jt5YxaCp6iIX4bMEu9dWuE7IpO3O99wXquuL5iPIpMScGtwzdqRGCXoYZkQq3yQPjfoTzRFCR0bTa7XIt6UA6Cq4G7nlAyMIF2NstYHjueds3UA2zH1NWIQ6YVitM1irU8FexGIFZQsNCH6r/7BRqwwIDAQAB";
    /**
     * Appended to each server address when the tasks are built; it is not stored in
     * serversAddresses.
     */
    private static final String SERVER_ADDRESS_SUFFIX = "/v4/google_receipt";
    /**
     * Each preference key stores a JSON array of Purchase.toString strings: the verified key for
     * confirmed purchases, the unverified key for purchases still waiting for a definitive answer.
     */
    private static final String SHARED_PREFS_NAME = "gbrvpp";
    private static final String SHARED_PREFS_VERIFIED_KEY = "vr";
    private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";

    /**
     * One validation task is started per entry, and handleError compares the failure count with
     * this length to tell when a whole round has failed.
     */
    private final String[] serversAddresses;
    private final SharedPreferences sharedPrefs;
    private final ReceiptVerifierServer server;
    /**
     * Keyed by the Purchase instance itself, since Purchase does not override equals or hashCode.
     * stopTasksForPurchase finds tasks only when given the same object that started them.
     */
    private final Map<Purchase, ValidateReceiptTask[]> activeTasks;
    private final boolean debug;
    private PayloadBuilder payloadBuilder;
    private String firstInstallId;
    private CustomPlayerIdProvider customPlayerIdProvider;

    ReceiptVerifier(Context ctx, ReceiptVerifierServer server, String firstInstallId, @Nullable CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        this.activeTasks = new HashMap<>();
        this.server = server;
        this.sharedPrefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        this.payloadBuilder = PayloadBuilder.EMPTY;
        this.debug = debug;
        this.firstInstallId = firstInstallId;
        setCustomPlayerIdProvider(customPlayerIdProvider);

        // Both branches build a one-element array from the same system property and default, so
        // the debug flag does not change the address. It only decides whether errors are rethrown
        // or logged.
        if (debug) {
            serversAddresses = new String[] {
                    System.getProperty("eldatec.receipt.server", "https://receipts.example:8081")
            };
        } else {
            serversAddresses = new String[] {
                    System.getProperty("eldatec.receipt.server", "https://receipts.example:8081")
            };

        }
    }

    // Restarts the unverified purchases
    synchronized void retryUnverifiedPurchases(@Nullable ReceiptValidatorListener listener) {
        try {
            JSONArray unverifiedPurchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

            // Each stored entry starts a new round through verifyReceipt. Re-adding it as
            // unverified does nothing, because addUnverifiedPurchase skips an identical string.
            for(int i = 0; i < unverifiedPurchases.length(); i++) {
                Purchase p = Purchase.buildFromString(unverifiedPurchases.getString(i));

                verifyReceipt(p, listener);
            }
        } catch (JSONException e) {
            // The listener hears about a corrupt stored list first. Debug builds then rethrow;
            // release builds log it, and the remaining entries are not retried.
            if (listener != null)
                listener.onException(e);

            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

    // Returns the verified purchases
    synchronized List<Purchase> getVerifiedPurchases() {
        List<Purchase> verifiedPurchases = new ArrayList<>();

        try {
            // An entry that buildFromString cannot parse is added as null. In release builds a
            // malformed array gives an empty list, and a failure midway keeps the entries read so
            // far.
            JSONArray sharedPrefsVerifiedPurchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));

            for(int i = 0; i < sharedPrefsVerifiedPurchases.length(); i++) {
                verifiedPurchases.add(Purchase.buildFromString(sharedPrefsVerifiedPurchases.getString(i)));
            }
        } catch (JSONException e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }

        return verifiedPurchases;
    }

    // Returns the unverified purchases
    synchronized List<Purchase> getUnverifiedPurchases() {
        // Reads the same way as getVerifiedPurchases but from the unverified key, and it catches
        // any exception, not only JSON errors.
        List<Purchase> verifiedPurchases = new ArrayList<>();

        try {
            JSONArray sharedPrefsVerifiedPurchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

            for(int i = 0; i < sharedPrefsVerifiedPurchases.length(); i++) {
                verifiedPurchases.add(Purchase.buildFromString(sharedPrefsVerifiedPurchases.getString(i)));
            }
        } catch (Exception e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }

        return verifiedPurchases;
    }

    // Stops the verifier
    synchronized void stopVerifier() {
        // A copy, as stopTasksForPurchase removes entries from activeTasks.
        for(Purchase p : new ArrayList<>(activeTasks.keySet()))
            stopTasksForPurchase(p);
    }

    // Verifies a receipt using all the servers available
    void verifyReceipt(Purchase purchase, ReceiptValidatorListener listener) {
        // Seeds the delay with 1 second. handleError doubles it before scheduling, so successive
        // retries wait 2, 4, 8, 16 and then 32 seconds each time.
        verifyReceipt(purchase, listener, 1);
    }

    // Verifies a receipt using all the servers available
    private void verifyReceipt(Purchase purchase, @Nullable ReceiptValidatorListener listener, int secondsToRetry) {
        Logger.log(this, "Verifying purchase: %s", purchase);

        // Recorded before any network work, so the purchase survives a process restart and
        // retryUnverifiedPurchases can resume it. Only a SUCCESS or FAILURE answer removes it.
        addUnverifiedPurchase(purchase);

        JSONObject payload = null;
        // A fresh SyncData per round means failCount and finished start over on each retry, while
        // secondsToRetry carries the current delay forward.
        SyncData syncData = new SyncData();
        syncData.secondsToRetry = secondsToRetry;

        ValidateReceiptTask[] tasks = new ValidateReceiptTask[serversAddresses.length];
        int taskId = 0;

        try {
            // Built once per round and shared by every task. A null or empty map sends no payload
            // field. A builder exception is rethrown in debug and otherwise just leaves the
            // payload out.
            Map<String, String> customPayload = payloadBuilder.onPayloadRequested();
            if (customPayload != null && !customPayload.isEmpty())
                payload = new JSONObject(customPayload);
        } catch (Exception e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }

        for(String serverAddress : serversAddresses) {
            serverAddress += SERVER_ADDRESS_SUFFIX;
            // The provider is asked again for each address and on every retry round, so later
            // requests pick up a changed player id.
            String playerId = customPlayerIdProvider.onCustomPlayerIdRequested();

            tasks[taskId] = new ValidateReceiptTask(serverAddress, purchase, syncData, firstInstallId, playerId, listener, payload);
            taskId++;
        }

        startTasksForPurchase(purchase, tasks);
    }

    // Starts the provided receipt validation tasks
    private synchronized void startTasksForPurchase(Purchase p, ValidateReceiptTask[] tasks) {
        // Replaces any earlier entry for this same instance. Because this method holds the
        // verifier lock, a task that answers at once waits in stopTasksForPurchase until every
        // sibling is registered and started.
        activeTasks.put(p, tasks);

        for(ValidateReceiptTask task : tasks) {
            // The thread-pool executor lets tasks for different servers run at the same time,
            // instead of one after another on AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Stops receipt validation tasks for a purchase
    private synchronized void stopTasksForPurchase(Purchase p) {
        // The entry is removed first, so a second call for the same purchase finds nothing and
        // does nothing. cancel(true) may interrupt a task blocked in the server call.
        ValidateReceiptTask[] tasks = activeTasks.remove(p);

        if(tasks != null) {
            for (ValidateReceiptTask task : tasks) {
                task.cancel(true);
            }
        }
    }

    // Adds the purchase to the unverified ones
    private synchronized void addUnverifiedPurchase(Purchase purchase) {
        try {
            JSONArray unverifiedPurchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));

            boolean add = true;
            String stringPurchase = purchase.toString();

            for(int i = 0; i < unverifiedPurchases.length(); i++) {
                // Duplicates are found by exact string equality with toString, so the same receipt
                // with a different item type or signature counts as a new entry.
                if(unverifiedPurchases.getString(i).equals(stringPurchase)) {
                    add = false;
                    break;
                }
            }

            if(add) {
                unverifiedPurchases.put(stringPurchase);
                // apply writes to disk in the background, but the in-memory preferences hold the
                // new value at once, so the next read in this process includes it.
                sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, unverifiedPurchases.toString()).apply();
            }
        } catch (Exception e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

    // Removes the purchase from the unverified ones
    private synchronized void removeUnverifiedPurchase(Purchase purchase) {
        try {
            JSONArray unverifiedPurchases = new JSONArray(sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            JSONArray newUnverifiedPurchases = new JSONArray();

            String stringPurchase = purchase.toString();

            // Drops every matching copy, and rewrites the key even when nothing matched.
            for(int i = 0; i < unverifiedPurchases.length(); i++) {
                String storedString = unverifiedPurchases.getString(i);
                if(!storedString.equals(stringPurchase)) {
                    newUnverifiedPurchases.put(storedString);
                }
            }

            sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, newUnverifiedPurchases.toString()).apply();
        } catch (Exception e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

    // Adds the purchase to the verified ones
    private synchronized void addVerifiedPurchase(Purchase purchase) {
        List<Purchase> verifiedPurchases = getVerifiedPurchases();
        boolean containsPurchase = false;

        // Unlike the unverified list, verified purchases are matched by token only, so a second
        // receipt with an already stored token is not added.
        for(Purchase p : verifiedPurchases)
            if(p.getToken().equals(purchase.getToken())) {
                containsPurchase = true;
                break;
            }

        if(!containsPurchase) {
            verifiedPurchases.add(purchase);
            saveVerifiedPurchases(verifiedPurchases);
        }
    }

    // Removes a verified purchase from the list of the purchases managed by the IAB library
    synchronized void removeVerifiedPurchase(Purchase purchase) {
        List<Purchase> verifiedPurchases = getVerifiedPurchases();
        boolean removedPurchases = false;

        Iterator<Purchase> purchaseIterator = verifiedPurchases.iterator();

        while (purchaseIterator.hasNext()) {
            Purchase p = purchaseIterator.next();

            // Removes every stored entry with the same token, not just the first.
            if(p.getToken().equals(purchase.getToken())) {
                purchaseIterator.remove();
                removedPurchases = true;
            }
        }

        if(removedPurchases) {
            saveVerifiedPurchases(verifiedPurchases);
        }
    }

    // Removes the subscriptions from the list of the purchases managed by the IAB library
    synchronized void removeAllSubscriptions() {
        List<Purchase> verifiedPurchases = getVerifiedPurchases();
        boolean removedSubscriptions = false;

        Iterator<Purchase> purchaseIterator = verifiedPurchases.iterator();

        while (purchaseIterator.hasNext()) {
            Purchase p = purchaseIterator.next();

            // Drops only entries whose item type is subs; in-app purchases stay.
            if(p.isSubscription()) {
                purchaseIterator.remove();
                removedSubscriptions = true;
            }
        }

        if(removedSubscriptions) {
            saveVerifiedPurchases(verifiedPurchases);
        }
    }

    // Saves the list of the verified purchases
    private synchronized void saveVerifiedPurchases(List<Purchase> purchases) {
        try {
            JSONArray stringifiedMerges = new JSONArray();

            // Overwrites the whole stored list with exactly these purchases. Expiry times are not
            // written, since toString omits them.
            for(int i = 0; i < purchases.size(); i++)
                stringifiedMerges.put(purchases.get(i).toString());

            sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, stringifiedMerges.toString()).apply();
        } catch (Exception e) {
            if(debug)
                throw new RuntimeException(e);
            else
                Logger.warn(this, e);
        }
    }

    void setPayloadBuilder(@Nullable PayloadBuilder payloadBuilder) {
        // A null builder falls back to EMPTY, so verifyReceipt can call it without a null check.
        this.payloadBuilder = payloadBuilder != null ? payloadBuilder : PayloadBuilder.EMPTY;
    }

    void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider) {
        // The same null fallback, so onCustomPlayerIdRequested can always be called.
        this.customPlayerIdProvider = customPlayerIdProvider != null ? customPlayerIdProvider : CustomPlayerIdProvider.EMPTY;
    }

    /**
     * Shared by all tasks of one round and touched only inside synchronized (sync). finished marks
     * that a definitive answer was handled, failCount counts failed tasks, and secondsToRetry is
     * this round's delay, which handleError doubles; verifyReceipt always overwrites the default.
     */
    private static class SyncData {
        boolean finished = false;
        int failCount = 0;
        int secondsToRetry = 2;
    }

    // Task responsible for connecting to the verifier server
    private class ValidateReceiptTask extends AsyncTask<Void, Void, Void> {
        private final String serverAddress;
        private final Purchase purchase;
        private final SyncData sync;
        private final ReceiptValidatorListener listener;
        private final String firstInstallId;
        private final String customPlayerId;
        private final JSONObject customPayload;

        ValidateReceiptTask(String serverAddress, Purchase purchase, SyncData sync, String firstInstallId,
                            @Nullable String customPlayerId, @Nullable ReceiptValidatorListener listener,
                            @Nullable JSONObject customPayload) {
            this.serverAddress = serverAddress;
            this.purchase = purchase;
            this.sync = sync;
            this.listener = listener;
            this.firstInstallId = firstInstallId;
            this.customPlayerId = customPlayerId;
            this.customPayload = customPayload;
        }

        /**
         * Runs on a pool thread. It builds the request from the purchase fields and ids, calls the
         * server synchronously, then acts on the result code under the round's lock.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject serverParams = new JSONObject();
                serverParams.accumulate("developerPayload", purchase.mDeveloperPayload);
                serverParams.accumulate("itemType", purchase.mItemType);
                serverParams.accumulate("orderId", purchase.mOrderId);
                serverParams.accumulate("originalJson", purchase.mOriginalJson);
                serverParams.accumulate("packageName", purchase.mPackageName);
                serverParams.accumulate("signature", purchase.mSignature);
                serverParams.accumulate("sku", purchase.mSku);
                serverParams.accumulate("token", purchase.mToken);
                serverParams.accumulate("udid", "");
                serverParams.accumulate("fiu", firstInstallId);
                // payload and player_id are sent only when present.
                if(customPayload != null)
                    serverParams.accumulate("payload", customPayload);
                if(customPlayerId != null)
                    serverParams.accumulate("player_id", customPlayerId);

                Logger.log(ReceiptVerifier.class, "Sending validation request: %s", serverParams);
                // The blocking call happens outside the sync lock, so sibling tasks can wait on
                // their own servers in parallel.
                ReceiptVerifierServer.Result result = server.verify(serverAddress, serverParams);

                synchronized (sync) {
                    // A task that was cancelled, or that answers after a sibling already ended the
                    // round, drops its result and neither retries nor notifies.
                    if(isCancelled() || sync.finished)
                        return null;

                    switch (result.code) {
                        case KEEP_TRYING:
                            // KEEP_TRYING is handled exactly like a failed request.
                            handleError();
                            break;
                        case SUCCESS:
                            // Marked finished before the signature check, so an answer with a bad
                            // signature still ends the round and is not retried. The exception is
                            // when the check itself throws: that goes to the catch below and counts
                            // as a failure.
                            sync.finished = true;
                            if(verifySignature(result)) {
                                if(purchase.isSubscription() && result.subscriptionExpireTimestampSec > 0)
                                    purchase.setSubscriptionExpireTime(result.subscriptionExpireTimestampSec * 1000);

                                addVerifiedPurchase(purchase);
                                if(listener != null)
                                    listener.onValidReceipt(purchase);
                            } else {
                                if(listener != null)
                                    listener.onInvalidReceipt(purchase);
                            }

                            // Cancels the round's other tasks and forgets them before the purchase
                            // leaves the unverified list; the listener has already been told.
                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;
                        case FAILURE:
                            // A definitive rejection: no signature is checked and the purchase is
                            // not retried.
                            sync.finished = true;
                            if(listener != null)
                                listener.onInvalidReceipt(purchase);

                            stopTasksForPurchase(purchase);
                            removeUnverifiedPurchase(purchase);
                            break;
                    }
                }
            } catch (Exception e) {
                Logger.warn(ReceiptVerifier.this, e);
                // Network, JSON and signature-check exceptions each count as one failure toward
                // this round's total, the same as KEEP_TRYING.
                handleError();
            }

            return null;
        }

        private void handleError() {
            synchronized (sync) {
                sync.failCount++;

                // Doubles the round's delay with a cap of 32: a round started with 16 schedules
                // 32, and one started with 32 stays at 32.
                final int secondsToRetry = Math.min(sync.secondsToRetry * 2, 32);

                // Only the failure that makes the count equal the number of addresses schedules a
                // retry, so each round retries at most once. With the single address the
                // constructor builds, the first failure triggers it.
                if(sync.failCount == serversAddresses.length) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's thread and starts a whole new round, with fresh
                            // SyncData and a freshly built payload.
                            verifyReceipt(purchase, listener, secondsToRetry);
                        }
                    }, secondsToRetry * 1000);

                    Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", secondsToRetry);
                }
            }
        }

        private boolean verifySignature(ReceiptVerifierServer.Result result) {
            try {
                PublicKey publicKey = Security.generatePublicKey(SECURITY_KEY);
                // The signed message is token, sku, purchase signature and server timestamp joined
                // in that order, plus the expiry seconds only when positive; an expiry of 0 leaves
                // them out. The server must sign exactly this string.
                String key = purchase.mToken + purchase.mSku + purchase.mSignature + result.timestamp;

                if(result.subscriptionExpireTimestampSec > 0)
                    key += result.subscriptionExpireTimestampSec;

                return Security.verify(publicKey, key, result.signature);
            } catch (Exception e) {
                // Neither valid nor invalid: doInBackground's catch logs it and schedules the retry.
                throw new IllegalStateException(e);
            }
        }
    }

    public interface ReceiptValidatorListener {
        /**
         * Callbacks arrive on the thread that produced them: onValidReceipt and onInvalidReceipt
         * from a validation task's background thread, onException from the thread calling
         * retryUnverifiedPurchases.
         */
        void onValidReceipt(Purchase purchase);
        void onInvalidReceipt(Purchase purchase);
        void onException(Exception exception);
    }
}
