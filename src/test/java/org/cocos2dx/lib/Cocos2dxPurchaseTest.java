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
        shadowOf(activity.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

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
}
