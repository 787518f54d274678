/*
 * Puts one facade over a single billing backend chosen through a builder, and keeps a paying-user
 * flag in shared preferences. init returns an InternalBuilder. Its build checks that a listener
 * and analytics were given, wraps the listeners in a BroadcastBillingListener, gets the IBilling
 * backend for the collected settings from BillingManagerFactory, then constructs the manager,
 * which stores itself as the static instance read by getInstance. Most public calls forward to
 * that backend; when it is null they do nothing, or return an empty list or null. Backend events
 * reach every registered listener through ListenersWrapper, and an analytics header modifier
 * stamps each request with the current paying-user flag.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.billing.xiaomi.XiaomiBilling;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Main API for using billing features.
 *  Class containing basic operations for different billing providers.
 */
public class BillingManager {
    /**
     * The preference file name and key under which the paying-user flag persists across launches;
     * changing either makes existing installs read the default false.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";

    /**
     * The backend built by BillingManagerFactory from the builder settings; every forwarding
     * method checks it for null before using it.
     */
    private final IBilling billing;
    private final SharedPreferences sharedPrefs;

    /**
     * Assigned by the constructor on each build, so a second init().build() replaces the instance
     * that getInstance returns.
     */
    private static BillingManager instance;
    /**
     * The same ListenersWrapper the builder gave to BroadcastBillingListener, so listeners added
     * later through addListener also receive backend events.
     */
    private ListenersWrapper listenersWrapper;
    private boolean payingUser;

    /**
     * The builder passes payingUserByBuild as null when withPayingUser was never called; the
     * stored preference (default false) is then used, and otherwise the build value overwrites it.
     */
    private BillingManager(Context context, IBilling billing, @Nullable Boolean payingUserByBuild, @NonNull ListenersWrapper listenersWrapper) {
        this.billing = billing;
        this.sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.listenersWrapper = listenersWrapper;

        if (payingUserByBuild == null) {
            payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            // Goes through setPayingUser so the value supplied at build time is also written to
            // preferences; for example, withPayingUser(true) stores true for later launches.
            setPayingUser(payingUserByBuild);
        }

        // The manager becomes the singleton only after all of its fields are set.
        instance = this;
    }

    /**
     * ListenersWrapper logs and ignores null; because the listeners are held in a HashSet, adding
     * the same listener twice keeps one entry.
     */
    public void addListener(BillingListener listener) {
        listenersWrapper.add(listener);
    }

    /**
     * Returns true only when the listener was registered and has now been removed; returns false
     * for null or for a listener that was never added.
     */
    public boolean removeListener(BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    /** Checks if billing services are available. */
    public boolean checkIfBillingIsAvailable() {
        // Short-circuits to false when no backend was created, so the backend is never queried
        // through a null reference.
        return billing != null && billing.checkIfBillingIsAvailable();
    }

    /** Request a purchase. */
    public void requestPurchase(String productId, Activity activity) {
        if (billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    /** Request a purchase with the specified source and additional params. */
    public void requestPurchase(String productId, Activity activity, String source, Map<String, String> params) {
        if (billing != null) {
            billing.requestPurchase(productId, activity, source, params);
        }
    }

    /** Consume product. */
    public void consumeProduct(String productId) {
        if (billing != null) {
            // Wraps the id in a ConsumeOperation, which the backend receives instead of the raw
            // id.
            ConsumeOperation consumeOperation = new ConsumeOperation(productId);
            billing.consumeProduct(consumeOperation);
        }
    }

    /** Request a subscription. */
    public void requestSubscription(String productId, Activity activity) {
        if (billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    /** Request a subscription with the specified source, additional params and optional offerIds. */
    public void requestSubscription(String productId, Activity activity, String source, Map<String, String> params, String[] offerIds) {
        if (billing != null) {
            billing.requestSubscription(productId, activity, source, params, offerIds);
        }
    }

    /** Request a subscription with the specified source and additional params, without offerIds. */
    public void requestSubscription(String productId, Activity activity, String source, Map<String, String> params) {
        // Passes null offerIds to the five-argument overload.
        requestSubscription(productId, activity, source, params, null);
    }

    public void resetSubscriptionExpirations() {
        // Logs before and after the null check, then asks the backend to reset its subscription
        // expiration data.
        Logger.log(this,"Checking null");
        if (billing != null) {
            Logger.log(this,"Calling reset subscription NOT NULL");
            billing.resetSubscriptionExpirations();
        }
    }

    /** Updates the product SKU list, from shop or currently owned. */
    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    /** Restores all the previous purchases. */
    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    /** Get the list of products. */
    public List<ProductInfo> getProductsList() {
        // Returns a new empty list rather than null when there is no backend, so callers can
        // iterate the result directly.
        return billing != null ? billing.getProductsList() : new ArrayList<ProductInfo>();
    }

    /** Get the list of purchases. */
    public List<PurchaseInfo> getPurchases() {
        return billing != null ? billing.getPurchases() : new ArrayList<PurchaseInfo>();
    }

    /** Gets a product with a specific id. */
    public ProductInfo getProduct(String productId) {
        // Unlike the list getters, this yields null when there is no backend; for an unknown id,
        // the backend decides what is returned.
        return billing != null ? billing.getProduct(productId) : null;
    }

    /** Login on MiCenter. */
    public void logOnMiCenter() {
        if (billing != null) {
            // Casts the backend to XiaomiBilling, so this call relies on withXiaomi having chosen
            // the provider.
            XiaomiBilling mi = (XiaomiBilling) billing;
            if (mi != null) {
                mi.authenticateOnMiCenter();
            }
        }
    }

    /** Intent handler that will be called from current activity. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing != null) {
            // Forwards Activity results so the backend can complete flows it started with an
            // Intent.
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** Destroys BillingManager and its parts. */
    public void onDestroy() {
        if (billing != null) {
            // Any exception the backend throws while shutting down is caught and discarded, so
            // onDestroy itself does not throw.
            try {
                billing.onDestroy();
            } catch (Exception e) {}
        }
    }

    /** Get the purchase info of a specific product. */
    public PurchaseInfo getPurchase(String productId) {
        return billing != null ? billing.getPurchase(productId) : null;
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // Only a GoogleBilling backend accepts a payload builder; any other backend, or a null
        // one, makes this throw UnsupportedOperationException.
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setPayloadBuilder(payloadBuilder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        // Same rule as setPayloadBuilder: only GoogleBilling accepts the provider, and anything
        // else throws.
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
    }

    /** Checks if it's a paying user or not. */
    public boolean isPayingUser() {
        // The analytics header modifier installed in build reads this on each request.
        return payingUser;
    }

    /** Sets a flag indicating if it's a paying user or not. */
    public void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;
        // apply writes the preference asynchronously, but the field is already updated, so
        // isPayingUser reflects the new value at once.
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /** Initialize a singleton of BillingManager. */
    public static synchronized Builder init(Context context) {
        // A repeated call only logs; it still returns a fresh builder, and building that builder
        // replaces the singleton.
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }

        // Returns InternalBuilder so callers can also set a receipt verifier server.
        return new InternalBuilder(context);
    }

    /** Gets instance of BillingManager (singleton). */
    public static BillingManager getInstance() {
        // Throws until some build() has run the constructor.
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).");
        }

        return instance;
    }

    /** Inner class to wrap all the listeners, and execute events with each of them upon various events. */
    private static class ListenersWrapper implements BillingListener {
        /**
         * Held in a HashSet, so the order in which listeners are called is unspecified.
         */
        private final Set<BillingListener> listeners;

        private ListenersWrapper() {
            this.listeners = new HashSet<>();
        }

        private void add(BillingListener listener) {
            if (listener != null) {
                listeners.add(listener);
            } else {
                Logger.log(this, "Tried to add a null listener");
            }
        }

        private boolean remove(BillingListener listener) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                return true;
            }

            return false;
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            // This and each callback below pass the event to every registered listener in turn; if
            // one listener throws, the remaining listeners in that loop are not called.
            for (BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean success) {
            for (BillingListener listener : listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
            for (BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchase, result);
            }
        }

        @Override
        public void onConsumeFinished(String productId,  boolean success) {
            for (BillingListener listener : listeners) {
                listener.onConsumeFinished(productId, success);
            }
        }

        @Override
        public void onCancelProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onCancelProduct(productId);
            }
        }

        @Override
        public void onRefundProduct(String productId) {
            for (BillingListener listener : listeners) {
                listener.onRefundProduct(productId);
            }
        }

        @Override
        public void onException(Exception e) {
            for (BillingListener listener : listeners) {
                listener.onException(e);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchase) {
            for (BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(purchase);
            }
        }
    }

    /** Builder for BillingManager. Builds, initializes and returns the BillingManager instance. */
    public static class Builder {
        private final Context context;
        private AnalyticsManager analyticsManager;
        private ListenersWrapper listenersWrapper;
        private Boolean payingUser;
        private PayloadBuilder payloadBuilder;
        /**
         * Collects the provider type and the keyed properties that BillingManagerFactory reads; it
         * is package-visible so InternalBuilder can add to it.
         */
        BillingManagerSettings billingManagerSettings;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }

            this.context = context;
            // The settings start with no provider type; the provider with* methods select one.
            billingManagerSettings = new BillingManagerSettings(null,context);
        }

        /** Sets {@link AnalyticsManager} to send analytics calls for payment flows. */
        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            // Creates the BillingAnalytics that logs purchase-flow events; its constructor throws
            // IllegalArgumentException right here if analyticsManager is null.
            billingManagerSettings.setBillingAnalytics(new BillingAnalytics(analyticsManager));
            return this;
        }

        /** Adds a {@link BillingListener} to be notified on different events such as purchase success/errors.
         */
        public Builder withListener(BillingListener listener) {
            if (listener != null) {
                // The wrapper is created lazily, so build can tell whether any non-null listener
                // was supplied; null listeners are skipped silently.
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }

                listenersWrapper.add(listener);
            }

            return this;
        }

        /** Sets the product list. */
        public Builder withProducts(List<String> skuList) {
            // Stored under the productsKey property for the factory to read.
            billingManagerSettings.putProperty("productsKey",skuList);
            return this;
        }

        /** Use Google Play as the Billing provider. */
        public Builder withGoogle(String googleKey, List<String> skuWhiteList) {
            // Throws IllegalStateException if a provider was already chosen, so only one of
            // withGoogle, withCafeBazaar, withAmazon or withXiaomi may be called per builder.
            checkManagerAlreadySelected();

            billingManagerSettings.selectGoogle();
            billingManagerSettings.putProperty("publicKey",googleKey);
            billingManagerSettings.putProperty("skuWhiteList",skuWhiteList);

            // Use TFG ReceiptVerifier server by default in Google unless other is specified
            if (billingManagerSettings.getProperty("receiptVerifier") == null) {
                // Installs TfgReceiptVerifierServer only when no receiptVerifier property exists
                // yet, so a withReceiptVerifierServer call made earlier is kept, and one made
                // later overwrites this default.
                billingManagerSettings.putProperty("receiptVerifier",new TfgReceiptVerifierServer());
            }

            return this;
        }

        /** Use CafeBazaar as the Billing provider. */
        public Builder withCafeBazaar(String cafeBazaarKey, List<String> skuList) {
            checkManagerAlreadySelected();

            billingManagerSettings.selectCafeBazaar();
            billingManagerSettings.putProperty("publicKey",cafeBazaarKey);
            billingManagerSettings.putProperty("skuWhiteList",skuList);

            // Use TFG ReceiptVerifier server by default in Cafe Bazaar unless other is specified
            if (billingManagerSettings.getProperty("receiptVerifier") == null) {
                // Same default verifier as for Google, under the same condition.
                billingManagerSettings.putProperty("receiptVerifier",new TfgReceiptVerifierServer());
            }

            return this;
        }

        /** Use Amazon as the Billing provider. */
        public Builder withAmazon() {
            checkManagerAlreadySelected();

            // Amazon takes no key or product list here, only the provider type.
            billingManagerSettings.selectAmazon();
            return this;
        }

        /** Use Xiaomi as the Billing provider. */
        public Builder withXiaomi(String appId, String appKey, List<ProductInfo> appConsumables, List<ProductInfo> appNonConsumables) {
            checkManagerAlreadySelected();

            billingManagerSettings.selectXiaomi();
            billingManagerSettings.putProperty("appId",appId);
            // The Xiaomi app key goes under the same publicKey property that the other providers
            // use.
            billingManagerSettings.putProperty("publicKey",appKey);
            billingManagerSettings.putProperty("xiaomiConsumables",appConsumables);
            billingManagerSettings.putProperty("xiaomiNonConsumables",appNonConsumables);
            return this;
        }

        private void checkManagerAlreadySelected() {
            if (billingManagerSettings.getType() != null) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
        }

        /**
         * Determines whether it's a paying user build or not.
         * This affects the analytics header parameter is_paying_user.
         */
        public Builder withPayingUser(boolean payingUser) {
            // This boxed Boolean stays null unless the method is called, which tells the manager
            // constructor to fall back to the stored preference.
            this.payingUser = payingUser;
            return this;
        }

        /**
         * Set debug mode for billing purposes.
         */
        public Builder withDebug(boolean debug) {
            billingManagerSettings.setDebug(debug);
            return this;
        }

        /**
         * Provide a custom way to construct the payload for Google Purchase operations.
         */
        public Builder withPayloadBuilder(PayloadBuilder builder) {
            // Applied after construction in build, and only when Google is the selected provider;
            // with any other provider it is not used.
            this.payloadBuilder = builder;
            return this;
        }

        /**
         * Provide a custom player id provider for Google Purchase operations.
         */
        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            // Stored as a factory property rather than set on the manager afterwards, unlike the
            // payload builder.
            billingManagerSettings.putProperty("customPlayerIdProvider",customPlayerIdProvider);
            return this;
        }

        /** Builds the BillingManager instance. */
        public BillingManager build() {

            // Listener required!
            if (listenersWrapper == null) {
                // The listener is checked first, so a builder missing both a listener and
                // analytics reports the listener.
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }

            // Analytics required!
            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }

            // Billing provider required!
            if (billingManagerSettings == null) {
                throw new IllegalStateException("No billing provider specified. " +
                        "You need to call either withGoogle() or withAmazon().");
            }

            // The backend reports to BroadcastBillingListener, which passes events on to
            // listenersWrapper; it goes into the settings before the factory runs so the backend
            // can receive it.
            BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context,listenersWrapper);
            billingManagerSettings.setBillingListener(broadcastBillingListener);

            // The factory picks the backend from the type and properties collected above.
            final IBilling billing = BillingManagerFactory.createBillingManager(billingManagerSettings);
            final BillingManager billingManager = new BillingManager(context, billing, payingUser, listenersWrapper);

            // Set custom payload builder if it's needed
            if (payloadBuilder != null &&
                    billingManagerSettings.getType().equals(BillingManagerFactory.BillingManagerType.GOOGLE)) {
                // setPayloadBuilder throws for backends other than Google, so the type test above
                // keeps that path to the Google case.
                billingManager.setPayloadBuilder(payloadBuilder);
            }

            // Set a header modifier to mark users
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> header) {
                    // Evaluated on every analytics request, so a later setPayingUser changes the
                    // header at once; for example, after setPayingUser(true) it sends "true".
                    header.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });

            // Given the manager only once it exists, linking the broadcast listener back to the
            // manager it serves.
            broadcastBillingListener.setBillingManager(billingManager);

            return billingManager;
        }
    }

    /**
     * The builder returned by init; it adds the option to replace the default receipt verifier.
     */
    public static class InternalBuilder extends Builder {

        public InternalBuilder(Context context) {
            super(context);
        }

        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifier) {
            // Overwrites any receiptVerifier property; withGoogle and withCafeBazaar set their
            // default only when this property is absent.
            billingManagerSettings.putProperty("receiptVerifier",receiptVerifier);
            return this;
        }
    }
}
