/*
 * Runs Cocos2dxPurchase's static billing calls in a Robolectric AppActivity against
 * PlayBillingStandIn, which answers as Play's billing service, and checks the JSON that the code
 * hands to its native callbacks, which GameNative records. setUp installs play and fills its
 * catalogue before the activity and setup run, so their bind to Play's billing intent reaches it.
 * Each test reads a callback with GameNative.next, which idles the main looper until the call
 * arrives and then removes it from the record.
 */
package org.cocos2dx.lib;

import android.app.Application;

import com.android.vending.billing.PlayBillingStandIn;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameNative;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing jobs as the game runs them: AppActivity, Cocos2dxPurchase and Play's side.
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxPurchaseTest {
    private final PlayBillingStandIn play = new PlayBillingStandIn();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        play.install(application);
        play.addProduct("coin100", "100 coins", "$0.99", "A bag of coins");
        play.addProduct("noads", "No ads", "$2.99", "Hides the ads");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        Cocos2dxPurchase.setup();
        // Runs the work that setup queued on the main looper, so the service connection is in
        // place before a test calls billing.
        shadowOf(activity.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Buys one product the way a user would. pay sets what the purchase screen answers, and the
     * purchase call opens that screen through the activity. finishPurchaseScreen then replays the
     * activity's last intent-sender request and sends the answer to onActivityResult, so it must
     * come after the purchase call. The pay setting stays for later buys until it is changed.
     */
    private JSONObject buy(String sku, boolean pays, boolean consume) throws Exception {
        play.pay(pays);
        if (consume) {
            Cocos2dxPurchase.purchaseWithConsume(sku);
        } else {
            Cocos2dxPurchase.purchase(sku);
        }
        play.finishPurchaseScreen(activity);
        return new JSONObject(GameNative.next("purchaseFinished"));
    }

    @Test
    public void setupThenFetchGivesDetailsOfListedProducts() throws Exception {
        // unknown is not in play's catalogue, so its details are left out and data holds one
        // entry, not two.
        Cocos2dxPurchase.fetchSKUDetailList(new String[]{"coin100", "unknown"});
        JSONObject answer = new JSONObject(GameNative.next("fetchItemDetailListFinished"));
        assertTrue(answer.getBoolean("result"));
        JSONArray data = answer.getJSONArray("data");
        assertEquals(1, data.length());
        JSONObject coin = data.getJSONObject(0);
        assertEquals("coin100", coin.getString("productId"));
        assertEquals("100 coins", coin.getString("title"));
        assertEquals("$0.99", coin.getString("price"));
        assertEquals("A bag of coins", coin.getString("description"));
    }

    @Test
    public void purchaseReportsErrorsAndStoresThePaidReceipt() throws Exception {
        // Unpaid, the screen comes back cancelled, and the code reports this as an IabHelperError
        // with code -1005, not as Play's response code.
        JSONObject unpaid = buy("coin100", false, false);
        assertFalse(unpaid.getBoolean("result"));
        assertEquals("IabHelperError", unpaid.getJSONObject("data").getString("domain"));
        assertEquals(-1005, unpaid.getJSONObject("data").getInt("code"));

        // This does not go through buy. play answers getBuyIntent for a product it does not list
        // with ITEM_UNAVAILABLE, 4, so no screen opens and purchaseFinished comes at once, with
        // Play's own code in the IabError domain.
        Cocos2dxPurchase.purchase("unknown");
        JSONObject unknown = new JSONObject(GameNative.next("purchaseFinished"));
        assertEquals("IabError", unknown.getJSONObject("data").getString("domain"));
        assertEquals(4, unknown.getJSONObject("data").getInt("code"));

        JSONObject paid = buy("coin100", true, false);
        assertTrue(paid.getBoolean("result"));
        assertEquals("coin100", paid.getJSONObject("data").getString("productId"));
        String receiptId = paid.getJSONObject("data").getString("receiptId");
        // Dropping the in-memory list and loading again shows that the receipt was written to
        // storage, not only kept in memory.
        ReceiptStore.sReceipts = null;
        ReceiptStore.loadReceipt();
        assertEquals("coin100", ReceiptStore.getReceipt(receiptId).getSku());
    }

    @Test
    public void purchaseWithConsumeConsumesRetriesAndReportsFailures() throws Exception {
        // The two queued codes answer the first two consume calls without consuming anything. For
        // the restore below to find nothing owned, a third consume must have reached play and
        // removed the purchase, and the result is still true.
        play.answerNextConsume(2);
        play.answerNextConsume(6);
        JSONObject bought = buy("coin100", true, true);
        assertTrue(bought.getBoolean("result"));
        assertNotNull(ReceiptStore.getReceipt(bought.getJSONObject("data").getString("receiptId")));
        Cocos2dxPurchase.restorePurchasedItem();
        assertEquals(0, new JSONObject(GameNative.next("restorePurchasedItemFinished")).getJSONArray("data").length());

        // Here a failed consume with code 5 ends the purchase: the result is false and carries
        // that code, and no callback is left over.
        play.answerNextConsume(5);
        JSONObject failed = buy("coin100", true, true);
        assertFalse(failed.getBoolean("result"));
        assertEquals(5, failed.getJSONObject("data").getInt("code"));
        assertTrue(GameNative.pending().isEmpty());
    }

    @Test
    public void restoreReportsOwnedPurchases() throws Exception {
        String receiptId = buy("noads", true, false).getJSONObject("data").getString("receiptId");
        Cocos2dxPurchase.fetchSKUDetailList(new String[]{"coin100", "noads"});
        GameNative.next("fetchItemDetailListFinished");
        Cocos2dxPurchase.restorePurchasedItem();
        JSONArray data = new JSONObject(GameNative.next("restorePurchasedItemFinished")).getJSONArray("data");
        // Only noads is reported, since it is the one purchase play owns in this test.
        assertEquals(1, data.length());
        assertEquals("noads", data.getJSONObject(0).getString("productId"));
        assertEquals(receiptId, data.getJSONObject(0).getString("receiptId"));
    }

    @Test
    public void recoverConsumesOnlyConsumableAndReportsOnlySuccesses() throws Exception {
        play.addProduct("gem10", "10 gems", "$1.99", "Gems");
        String coin = buy("coin100", true, false).getJSONObject("data").getString("receiptId");
        String gem = buy("gem10", true, false).getJSONObject("data").getString("receiptId");
        String noads = buy("noads", true, false).getJSONObject("data").getString("receiptId");
        // Removing the receipts leaves three purchases that play owns but ReceiptStore no longer
        // holds.
        for (String receiptId : new String[]{coin, gem, noads}) {
            ReceiptStore.removeReceipt(receiptId);
        }
        GameNative.consumable.add("coin100");
        GameNative.consumable.add("gem10");
        // play lists owned purchases in the order bought, so this code answers coin100's consume,
        // which fails, and gem10's consume goes through. noads is not consumable.
        play.answerNextConsume(6);

        Cocos2dxPurchase.recoverUntreatedPurchase();
        JSONArray data = new JSONObject(GameNative.next("recoverUntreatedPurchaseFinished")).getJSONArray("data");
        // Only gem10 is reported and its receipt stored again; coin100's failed consume and noads
        // leave no receipt.
        assertEquals(1, data.length());
        assertEquals(gem, data.getJSONObject(0).getString("receiptId"));
        assertNotNull(ReceiptStore.getReceipt(gem));
        assertNull(ReceiptStore.getReceipt(coin));
        assertNull(ReceiptStore.getReceipt(noads));
    }

    @Test
    public void disposeEndsBillingAndSetupStartsItAgain() throws Exception {
        Cocos2dxPurchase.dispose();
        assertNull(Cocos2dxPurchase.getIabHelper());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        Cocos2dxPurchase.setup();
        shadowOf(activity.getMainLooper()).idle();
        Cocos2dxPurchase.fetchSKUDetailList(new String[]{"noads"});
        assertTrue(new JSONObject(GameNative.next("fetchItemDetailListFinished")).getBoolean("result"));
    }
}
