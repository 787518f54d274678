/*
 * Purchase record for Xiaomi payments that carries the SDK buy request, whose count XiaomiBilling
 * reads in debug mode, alongside the generic sku, order id and token.
 */
package com.eldatec.libs.billing.xiaomi;

import com.eldatec.libs.billing.PurchaseInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiPurchaseInfo extends PurchaseInfo {

    private MiBuyInfoOffline miPurchaseInfo;

    public MiPurchaseInfo(String sku,
                          String orderId,
                          String token,
                          MiBuyInfoOffline purchaseInfo) {
        super(sku, orderId, token);
        miPurchaseInfo = purchaseInfo;
    }

    public MiBuyInfoOffline getMiBuyOfflineInfo() {
        return miPurchaseInfo;
    }
}
