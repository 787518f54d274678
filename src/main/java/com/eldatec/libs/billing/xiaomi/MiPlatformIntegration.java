/*
 * Wraps the Xiaomi game center SDK for offline payments. init registers the app credentials and
 * keeps the calling activity; authenticateOnGameCenter runs the SDK login and records whether it
 * succeeded; the buy methods start a payment and report it to an OnMiPurchaseFinished callback.
 * Login and payment results arrive through SDK listeners and are passed on as raw SDK response
 * codes. init must run first, because buy does nothing until init has set the initialized flag,
 * and both login and payment use the stored activity. In debug mode a purchase never reaches the
 * SDK and is reported at once with response 0.
 */
package com.eldatec.libs.billing.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.UUID;

class MiPlatformIntegration {

    /**
     * Callback for the end of a login attempt: loggedOn is the integration's logged-on flag after
     * the attempt, and errorCode is the SDK response code.
     */
    public interface OnMiAuthenticationFinished {
        void onMiAuthenticationFinished(boolean loggedOn,
                                        int errorCode);
    }

    /**
     * Callback for the end of a purchase attempt, with the SDK response code wrapped in a
     * MiPurchaseResult and the order details.
     */
    public interface OnMiPurchaseFinished {
        void onMiPurchaseFinished(MiPurchaseResult result,
                                  MiPurchaseInfo purchaseInfo);
    }

    private boolean initialized = false;
    private boolean loggedOnMiCenter = false;
    /**
     * Account uid saved by the last login that returned code 0.
     */
    private long miCenterUserId;
    private boolean debug = false;

    private Activity activity;

    /**
     * The SDK is initialized before the context is cast, and initialized becomes true only once
     * the cast yields a non-null Activity. A context that is not an Activity makes the cast throw
     * ClassCastException.
     */
    public void init(Context ctx,
                     String miAppID,
                     String miAppKey,
                     boolean useDebug) {
        debug = useDebug;
        // Cleared first, so a repeated init that throws leaves the integration marked
        // uninitialized.
        initialized = false;
        MiAppInfo miAppInfo = new MiAppInfo();
        miAppInfo.setAppId(miAppID);
        miAppInfo.setAppKey(miAppKey);
        miAppInfo.setAppType(MiAppType.offline);
        MiCommplatform.Init(ctx, miAppInfo);

        activity = (Activity) ctx;
        if (activity == null) {
            throw new ExceptionInInitializerError("MiPlatform needs an activity to process purchases");
        } else {
            initialized = true;
        }
    }

    public void authenticateOnGameCenter(final OnMiAuthenticationFinished miAuthenticationFinished) {
        MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
            @Override
            public void finishLoginProcess(int responseCode,
                                           MiAccountInfo miAccount) {
                // Only response 0 marks the user as logged on and stores the uid. The listed
                // failure codes are only logged, and any other code is neither logged nor changes
                // state.
                switch (responseCode) {
                    case 0: {
                        loggedOnMiCenter = true;
                        miCenterUserId = miAccount.getUid();
                        Logger.log(this, "Succesfully logged on MiCenter");
                        break;
                    }
                    case -18006:
                    case -102:
                    case -12:
                        Logger.log(this, "Failed to log on MiCenter: Code = " + responseCode);
                        break;
                }
                // The listener is optional, and XiaomiBilling.authenticateOnMiCenter passes null.
                // It receives the logged-on flag as it stands after this response, together with
                // the raw code.
                if (miAuthenticationFinished != null) {
                    miAuthenticationFinished.onMiAuthenticationFinished(loggedOnMiCenter,
                                                                        responseCode);
                }
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean loggedOnMiCenter() {
        return loggedOnMiCenter;
    }

    /**
     * Both public buy methods funnel into buy; the non-consumable variant fixes the count at 1.
     */
    public void BuyConsumable(final String productCode,
                              final int amount,
                              final OnMiPurchaseFinished miPurchaseListener) {
        buy(productCode, amount, miPurchaseListener);
    }

    public void BuyNonConsumable(final String productCode,
                                 final OnMiPurchaseFinished miPurchaseListener) {
        buy(productCode, 1, miPurchaseListener);
    }

    private void buy(final String productCode,
                     final int amount,
                     final OnMiPurchaseFinished miPurchaseListener) {
        // Without init the request is dropped silently and no callback fires.
        if (!initialized) {
            return;
        }
        final MiBuyInfoOffline buyInfo = new MiBuyInfoOffline();
        // A fresh random UUID serves as the order id for each request and is echoed back in the
        // MiPurchaseInfo given to the callback.
        final String cpOrderId = UUID.randomUUID().toString();
        buyInfo.setCpOrderId(cpOrderId);
        buyInfo.setProductCode(productCode);
        buyInfo.setCount(amount);

        // Debug mode skips the SDK and reports the request as an immediate success (response 0),
        // synchronously on the calling thread.
        if (debug) {
            MiPurchaseInfo miPurchaseInfo = new MiPurchaseInfo(productCode,
                                                               cpOrderId,
                                                               null,
                                                               buyInfo);
            if (miPurchaseListener != null) {
                miPurchaseListener.onMiPurchaseFinished(new MiPurchaseResult(0),
                                                        miPurchaseInfo);
            }
        } else {
            MiCommplatform.getInstance().miUniPayOffline(activity,
                                                         buyInfo,
                                                         new OnPayProcessListener() {
                                                             @Override
                                                             public void finishPayProcess(int responseCode) {
                                                                 // The token is always null here; the purchase info
                                                                 // carries the product code, the generated order id
                                                                 // and the buy request with its count.
                                                                 MiPurchaseInfo miPurchaseInfo = new MiPurchaseInfo(productCode,
                                                                                                                    cpOrderId,
                                                                                                                    null,
                                                                                                                    buyInfo);
                                                                 Logger.log(this,
                                                                            "Purchase Info: "
                                                                            + miPurchaseInfo
                                                                            + ", Code"
                                                                            + responseCode);
                                                                 switch (responseCode) {
                                                                     case 0:
                                                                     case -18006:
                                                                     default:
                                                                         break;
                                                                 }
                                                                 // The raw response code is passed through unchanged;
                                                                 // XiaomiBilling's listener maps it to a billing
                                                                 // result.
                                                                 if (miPurchaseListener != null) {
                                                                     miPurchaseListener.onMiPurchaseFinished(new MiPurchaseResult(
                                                                             responseCode),
                                                                                                             miPurchaseInfo);
                                                                 }
                                                             }
                                                         });
        }
    }
}
