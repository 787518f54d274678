/*
 * Robolectric tests for the billing wrapper's other store inits, each starting from a fresh
 * wrapper and an empty Unity message list. InitWithXiaomi takes its products as text but a buy
 * fails. InitAmazon starts but loads and buys nothing. InitWithCafeBazaar reads products through
 * IInAppBillingService.Store and answers a buy unpaid.
 */
package com.eldatec.libs.billing;

import static com.eldatec.libs.gdpr.GDPRHelperWrapperTest.waitFor;
import static org.junit.Assert.*;

import android.app.Activity;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.billing.unity.BillingWrapper;
import com.eldatec.libs.gdpr.unity.GDPRHelperWrapper;
import com.localytics.android.TopazClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherStoresTest {
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        GDPRHelperWrapper.Init(activity);
        AnalyticsWrapper.Init(activity, null, false);
        // Cleared so each test's init makes a new wrapper.
        BillingWrapper.instance = null;
        UnityPlayer.messages.clear();
    }

    /**
     * Matches on a substring, so callers give only the method and its arguments.
     */
    private static void waitForMessage(String message) throws InterruptedException {
        waitFor(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains(message)));
    }

    @Test
    public void xiaomiKnowsItsProductsButNeitherSignsInNorSells() throws Exception {
        // Each product is title;id;price. GetProduct leaves currency and micros empty, which gives
        // "Gems;gems;0.99;;".
        BillingWrapper.InitWithXiaomi(activity, "app-id", "app-key", new String[] {"Gems;gems;0.99"}, null, false);
        waitForMessage("onBillingStarted(true)");
        assertEquals("Gems;gems;0.99;;", BillingWrapper.GetProduct("gems"));
        // Cleared so the payment-failure event found below comes from this buy.
        TopazClient.received.clear();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        waitFor(() -> TopazClient.received.stream().anyMatch(e -> e.contains("IAP_02_PaymentFailed") && e.contains("errorCode=-102")));
        assertFalse(BillingWrapper.IsPayingUser());
        assertNull(BillingWrapper.GetPurchase("gems"));
    }

    @Test
    public void amazonStartsWithNoStoreToAnswerSoNothingIsBought() throws Exception {
        BillingWrapper.InitAmazon(activity, new String[] {"gems"}, new String[0], false);
        waitForMessage("onBillingStarted(true)");
        BillingWrapper.UpdateProducts();
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        BillingWrapper.UpdatePurchases();
        waitFor(() -> true);
        assertNull(BillingWrapper.GetProduct("gems"));
        assertNull(BillingWrapper.GetPurchase("gems"));
        assertFalse(BillingWrapper.IsPayingUser());
    }

    @Test
    public void cafeBazaarGoesThroughItsBillingServiceAndAnswersUnpaid() throws Exception {
        // 9000000000 micros is above int's maximum of 2147483647, so the expected text checks that
        // the value is kept in full.
        IInAppBillingService.Store.instance.catalog.put("gems", "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"IRR 9000\","
                + "\"price_amount_micros\":9000000000,\"price_currency_code\":\"IRR\",\"title\":\"Gems\"}");
        BillingWrapper.InitWithCafeBazaar(activity, "key", new String[] {"gems"}, new String[0], false);
        waitForMessage("onBillingStarted(true)");
        BillingWrapper.UpdateProducts();
        waitForMessage("onProductsUpdateFinished(true)");
        assertEquals("Gems;gems;IRR 9000;IRR;9000000000", BillingWrapper.GetProduct("gems"));
        BillingWrapper.BuyProduct(activity, "gems", "shop", null);
        // An unpaid answer has a null order id and token and the result FAILED.
        waitForMessage("onPurchaseFinished(gems;null;null;false;0;FAILED)");
        assertFalse(BillingWrapper.IsPayingUser());
    }
}
