/*
 * Wraps another BillingListener and forwards each of its callbacks to it on the Android main
 * thread. Each method logs the event on whatever thread called it. It then posts a Runnable to a
 * Handler bound to the main looper, and that Runnable calls the same method of the wrapped
 * listener. All posts go through one Handler, so callbacks reach the wrapped listener in the order
 * they were posted, and the caller never waits for the wrapped listener to run.
 */
package com.eldatec.libs.billing.google;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;

class InternalGoogleBillingListener implements BillingListener {
    /**
     * Bound to the main looper at construction, so posts from any thread run on the UI thread. A
     * Handler built from an explicit Looper does not need the constructing thread to have a looper
     * of its own.
     */
    private Handler mainHandler;
    private BillingListener wrappedListener;

    /**
     * The listener must not be null: the Runnables dereference it later on the main thread, where
     * a null would throw outside the caller's stack.
     */
    public InternalGoogleBillingListener(@NonNull BillingListener listener) {
        this.wrappedListener = listener;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onProductsUpdateFinished(final boolean success) {
        Logger.log(this, "onProductsUpdateFinished; success=" + success);
        // The parameters are final so the anonymous Runnable can capture them; the wrapped
        // listener later receives exactly the values passed in here.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onProductsUpdateFinished(success);
            }
        });
    }

    @Override
    public void onPurchasesUpdateFinished(final boolean success) {
        Logger.log(this, "onPurchasesUpdateFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onPurchasesUpdateFinished(success);
            }
        });
    }

    @Override
    public void onBillingStarted(final boolean success) {
        Logger.log(this, "onBillingStarted; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onBillingStarted(success);
            }
        });
    }

    @Override
    public void onPurchaseFinished(final PurchaseInfo purchaseInfo, final PurchaseResult status) {
        // Only the result is logged; the purchase info is handed through untouched.
        Logger.log(this, "onPurchaseFinished; result=" + status);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onPurchaseFinished(purchaseInfo, status);
            }
        });
    }

    @Override
    public void onConsumeFinished(final String productId, final boolean success) {
        Logger.log(this, "onConsumeFinished; success=" + success);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onConsumeFinished(productId, success);
            }
        });
    }

    @Override
    public void onCancelProduct(final String productId) {
        Logger.log(this, "onCancelProduct; success=" + productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onCancelProduct(productId);
            }
        });
    }

    @Override
    public void onRefundProduct(final String productId) {
        Logger.log(this, "onRefundProduct;a success=" + productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onRefundProduct(productId);
            }
        });
    }

    @Override
    public void onException(final Exception exception) {
        // Unlike the other callbacks, this one logs a warning with the exception attached before
        // handing it on to the main thread.
        Logger.warn(this, "onException", exception);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onException(exception);
            }
        });
    }

    @Override
    public void onSubscriptionExpirationUpdated(final PurchaseInfo purchaseInfo) {
        Logger.log(this, "onSubscriptionExpirationUpdated");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        });
    }
}
