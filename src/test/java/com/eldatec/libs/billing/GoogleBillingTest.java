/*
 * Robolectric tests for the billing wrapper backed by an in-app billing service whose Store the
 * tests fill: a four-product catalog, purchases signed with an RSA key made by the test, and a
 * local receipt server. Before each test, setup creates the activity, consent and analytics,
 * starts billing with the public key and updates products. Each step is waited on through the
 * Unity messages the wrapper sends. The tests then drive buys, consumes, activity results and
 * purchase updates. They check the messages, IsPayingUser, a local broadcast, the receipt server's
 * requests and unbound service connections, and the receipt server is stopped after each test.
 */
package com.eldatec.libs.billing;

import static com.eldatec.libs.gdpr.GDPRHelperWrapperTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PaidPurchases;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.localytics.android.TopazClient;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import standin.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private ReceiptServer receipts;
    /**
     * The public half goes to Init as base64 and the private half signs each purchase, so
     * signatures verify against the key the wrapper holds.
     */
    private KeyPair storeKey;
    private Activity activity;

    @Before
    public void initWithGoogle() throws Exception {
        receipts = new ReceiptServer();
        // The receipt requests go to the URL in this property, here the local server.
        System.setProperty("eldatec.receipt.server", receipts.url());
        storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // gems is a one-time product at $0.99, that is 990000 micros.
        IInAppBillingService.Store.instance.catalog.put("gems", "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}");
        // coins is one-time, while vip and vip_gold are subscriptions; all three cost $4.99.
        for (String sku : new String[] {"coins", "vip", "vip_gold"}) {
            IInAppBillingService.Store.instance.catalog.put(sku, "{\"productId\":\"" + sku + "\",\"type\":\"" + (sku.equals("coins") ? "inapp" : "subs")
                    + "\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\"}");
        }
        // Cleared before the start so the waits below match only this setup's messages.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, null, false);
        // vip_gold is listed as a product here but not in the subscription list.
        startBilling(new String[] {"gems", "coins", "vip", "vip_gold"}, new String[] {"vip"});
        BillingWrapper.UpdateProducts();
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onProductsUpdateFinished(true)"));
    }

    @After
    public void stop() {
        receipts.stop();
    }

    private void startBilling(String[] productIds, String[] subscriptionIds) throws Exception {
        // Clearing the static instance makes Init build a new wrapper rather than keep the one
        // from setup.
        BillingWrapper.instance = null;
        BillingWrapper.Init(activity, Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP), productIds, subscriptionIds, false);
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onBillingStarted(true)"));
    }

    /** A purchase as the store signs it. */
    private String[] purchase(String sku, String token) throws Exception {
        String json = "{\"orderId\":\"o-" + token + "\",\"packageName\":\"" + activity.getPackageName()
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // The signature covers the exact UTF-8 bytes of json, so the json must be passed on
        // unchanged to verify. The result is the json, then the base64 signature.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKey.getPrivate());
        signer.update(json.getBytes("UTF-8"));
        return new String[] {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
    }

    /**
     * Counts exact matches, for messages that must appear a set number of times.
     */
    private static long count(String message) {
        return UnityPlayer.messages.stream().filter(message::equals).count();
    }

    @Test
    public void productsAreReadFromTheStoreAndABuyAnswersUnpaid() throws Exception {
        // The product text is title;id;price;currency;micros, read from the catalog entry.
        assertEquals("Gems;gems;$0.99;USD;990000", BillingWrapper.GetProduct("gems"));
        assertNull(BillingWrapper.GetProduct("unknown"));

        // No payment screen has been sold, so the store answers without a purchase: the user stays
        // unpaying and nothing is recorded for gems.
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("onPurchaseFinished")));
        assertFalse(BillingWrapper.IsPayingUser());
        assertNull(BillingWrapper.GetPurchase("gems"));

        // The subscription is loaded, so the buy reaches the store, which answers unpaid.
        assertNotNull(BillingWrapper.GetProduct("vip"));
        BillingWrapper.BuySubscription(activity, "vip", "shop", null);
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("onPurchaseFinished(vip;")));
        // gems isn't owned, so the consume reports false.
        BillingWrapper.Consume("gems");
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onConsumeFinished(gems;false)"));
    }

    @Test
    public void aPaidPurchaseComesBackThroughBillingActivityAndIsBroadcast() throws Exception {
        final List<String> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("productId"));
            }
        }, new IntentFilter("com.eldatec.libs.billing.ACTION_PURCHASED"));
        // The sold pending intent is what the store returns as the payment screen. Resetting it to
        // null afterwards keeps later buys from getting it.
        PaidPurchases.sell(PendingIntent.getActivity(activity, 0, new Intent("pay"), PendingIntent.FLAG_IMMUTABLE));
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        shadowOf(Looper.getMainLooper()).idle();
        PaidPurchases.sell(null);

        // The result carries the signed data as extras; o-t2 and t2 in the expected message come
        // from purchase().
        String[] gems = purchase("gems", "t2");
        ((BillingActivity) activity).onActivityResult(5621, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", gems[0]).putExtra("INAPP_DATA_SIGNATURE", gems[1]));
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onPurchaseFinished(gems;o-t2;t2;false;0;SUCCESS)"));
        assertTrue(BillingWrapper.IsPayingUser());
        // Exactly one ACTION_PURCHASED broadcast, for gems.
        assertEquals(List.of("gems"), broadcast);
    }

    @Test
    public void anActivityResultBeforeInitIsOnlyReportedToAnalytics() {
        // With no wrapper the result can't reach billing; only the analytics event is sent, with
        // RESULT_CANCELED's value 0 as resultCode.
        BillingWrapper.instance = null;
        TopazClient.received.clear();
        // Idling first flushes pending work, so only this call's events land in the cleared list.
        shadowOf(Looper.getMainLooper()).idle();
        ((BillingActivity) activity).onActivityResult(5621, Activity.RESULT_CANCELED, null);
        assertTrue(TopazClient.received.stream().anyMatch(e -> e.startsWith("IAP_00_TMP_NullCheckHit {resultCode=0}")));
    }

    @Test
    public void anOwnedPurchaseIsSentToTheReceiptServerWhoseAnswerFailsTheSignatureCheck() throws Exception {
        String[] vip = purchase("vip", "t1");
        PaidPurchases.own("subs", "vip", "t1", vip[0], vip[1]);
        BillingWrapper.SetCustomPlayerId("player-7");

        BillingWrapper.UpdatePurchases();
        // The request carries the custom player id and the purchase token.
        waitFor(() -> !receipts.received.isEmpty());
        assertEquals("player-7", receipts.received.get(0).getString("player_id"));
        assertEquals("t1", receipts.received.get(0).getString("token"));
        // About 400 ms of looper runs lets the server's answer be processed before checking that
        // the user is still not paying.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(BillingWrapper.IsPayingUser());
    }

    @Test
    public void destroyStopsEveryReceiptCheckInProgressAndReleasesTheStore() throws Exception {
        // This receipt server takes the requests and never answers, so both checks stay in progress.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 picks a free port, and the backlog of 10 lets connections queue while nothing
            // accepts them.
            System.setProperty("eldatec.receipt.server", "http://127.0.0.1:" + silent.getLocalPort());
            String[] vip = purchase("vip", "t1"), gold = purchase("vip_gold", "t3");
            PaidPurchases.own("subs", "vip", "t1", vip[0], vip[1]);
            PaidPurchases.own("subs", "vip_gold", "t3", gold[0], gold[1]);
            UnityPlayer.messages.clear();
            // Restarted so the wrapper checks both owned subscriptions against the silent server.
            startBilling(new String[] {"vip", "vip_gold"}, new String[] {"vip", "vip_gold"});
            BillingWrapper.UpdatePurchases();
            waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onPurchasesUpdateFinished(true)"));

            // Destroying must unbind the billing service once, while both checks are still
            // waiting.
            BillingWrapper.instance.onDestroy();
            assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        }
    }

    @Test
    public void aConsumeRightAfterStartFindsTheOwnedPurchaseAndBillingGoesOn() throws Exception {
        String[] gems = purchase("gems", "t4");
        PaidPurchases.own("inapp", "gems", "t4", gems[0], gems[1]);
        // Consume is called straight after setup; the wrapper must find the owned gems and report
        // true.
        BillingWrapper.Consume("gems");
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onConsumeFinished(gems;true)"));
        BillingWrapper.UpdateProducts();
        // Two: one from setup and one from this update, which shows billing still works after the
        // consume.
        waitFor(() -> count("TFGBillingManagerBinding.onProductsUpdateFinished(true)") == 2);
    }

    @Test
    public void aConsumeQueuedBehindAnUpdateFinishes() throws Exception {
        String[] coins = purchase("coins", "t5");
        PaidPurchases.own("inapp", "coins", "t5", coins[0], coins[1]);
        BillingWrapper.UpdateProducts();
        // The consume is issued while the update started just before may still be running, and it
        // must still finish with true.
        BillingWrapper.Consume("coins");
        waitFor(() -> UnityPlayer.messages.contains("TFGBillingManagerBinding.onConsumeFinished(coins;true)"));
    }

    @Test
    public void aSubscriptionBoughtToReplaceAnotherLeavesOneOwned() throws Exception {
        String[] vip = purchase("vip", "t1");
        PaidPurchases.own("subs", "vip", "t1", vip[0], vip[1]);
        PaidPurchases.sell(PendingIntent.getActivity(activity, 0, new Intent("pay"), PendingIntent.FLAG_IMMUTABLE));
        // The last argument lists vip as the subscription being replaced.
        BillingWrapper.BuySubscription(activity, "vip_gold", "shop", null, new String[] {"vip"});
        shadowOf(Looper.getMainLooper()).idle();
        PaidPurchases.sell(null);

        // The store takes the payment and answers the activity.
        String[] gold = purchase("vip_gold", "t3");
        PaidPurchases.own("subs", "vip_gold", "t3", gold[0], gold[1]);
        ((BillingActivity) activity).onActivityResult(5621, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", gold[0]).putExtra("INAPP_DATA_SIGNATURE", gold[1]));
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("TFGBillingManagerBinding.onPurchaseFinished(vip_gold;o-t3;t3;") && m.endsWith("SUCCESS)")));
        // Only vip_gold remains in the store's subscription purchases after the replacement.
        assertEquals(List.of("vip_gold"), IInAppBillingService.Store.instance.getPurchases(3, activity.getPackageName(), "subs", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
    }
}
