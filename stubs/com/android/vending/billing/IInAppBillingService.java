// Stand-in for the Play in-app billing service (v3 calls and v5's replacing buy): it holds the
// catalog that the runner gives it, sells nothing (every buy answers "user canceled") and owns only
// purchases that code among the tests adds; only such code can also give it a payment screen to
// sell through.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            return Store.instance;
        }
    }

    class Store implements IInAppBillingService {
        public static final Store instance = new Store();
        /** sku -> details JSON, with its "type" (inapp or subs) */
        public final Map<String, String> catalog = new LinkedHashMap<>();
        /** token -> {type, purchase JSON, signature} */
        final Map<String, String[]> owned = new LinkedHashMap<>();
        /** the store's payment screen; null, so nothing is sold, unless code among the tests sets it */
        PendingIntent buyIntent;
        /** the subscriptions that the buy in progress replaces once it is paid */
        List<String> replacedSkus = new ArrayList<>();

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String json = catalog.get(sku);
                if (json != null && json.contains("\"type\":\"" + type + "\"")) details.add(json);
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            replacedSkus = new ArrayList<>();
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", buyIntent == null ? 1 : 0);
            result.putParcelable("BUY_INTENT", buyIntent);
            return result;
        }

        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
            Bundle result = getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
            replacedSkus = oldSkus;
            return result;
        }

        /** A paid purchase becomes owned, in place of the subscriptions that its buy replaces. */
        void own(String type, String sku, String token, String json, String signature) {
            owned.values().removeIf(purchase -> replacedSkus.contains(purchase[3]));
            replacedSkus = new ArrayList<>();
            owned.put(token, new String[] {type, json, signature, sku});
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                if (!purchase[0].equals(type)) continue;
                skus.add(purchase[3]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    }
}
