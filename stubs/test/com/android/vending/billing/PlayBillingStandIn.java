/*
 * Stand-in for Google Play's in-app billing service, a billing service outside this project. It
 * keeps a catalogue of products and the purchases owned, makes order ids and purchase tokens, and
 * answers unpaid: the purchase screen comes back as the user backing out, unless a test's own
 * call to pay(true) has it pay. install() makes it the service that a bind to Play's billing
 * intent reaches, as on a device with Play installed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_NOT_OWNED = 8;

    /** Product id to its details JSON. */
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    /** Purchase token to the purchase JSON, for the purchases owned. */
    private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
    private final Deque<Integer> mConsumeAnswers = new ArrayDeque<Integer>();
    private boolean mPays = false;
    private int mOrders = 0;
    private String mScreenSku;

    public void install(Application application) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
    }

    public synchronized void addProduct(String sku, String title, String price, String description) throws JSONException {
        JSONObject details = new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).put("description", description);
        mCatalogue.put(sku, details.toString());
    }

    public synchronized void pay(boolean pays) {
        mPays = pays;
    }

    /** The next consume answers this code and consumes nothing. */
    public synchronized void answerNextConsume(int responseCode) {
        mConsumeAnswers.add(responseCode);
    }

    /**
     * The user leaves the purchase screen that IabHelper started: paid, the product is bought;
     * unpaid, the user backs out. The answer goes to the activity's onActivityResult.
     */
    public void finishPurchaseScreen(Activity activity) throws JSONException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        synchronized (this) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            if (mPays) {
                mOrders++;
                String token = UUID.randomUUID().toString();
                // developerPayload is always empty here; Play returns the payload that was passed
                // to getBuyIntent.
                String purchase = new JSONObject().put("orderId", "GPA.0000-" + mOrders)
                        .put("packageName", activity.getPackageName()).put("productId", mScreenSku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", "").put("purchaseToken", token).toString();
                mOwned.put(token, purchase);
                data.putExtra("RESPONSE_CODE", OK);
                data.putExtra("INAPP_PURCHASE_DATA", purchase);
                // The signature is empty here; Play sends a signature of the purchase data.
                data.putExtra("INAPP_DATA_SIGNATURE", "");
                resultCode = Activity.RESULT_OK;
            }
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with type inapp gives OK here; Play also answers OK for subs where
        // subscriptions are supported, and for later API versions.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return answer;
        }
        // There is no ownership check: Play answers ITEM_ALREADY_OWNED when the product is owned
        // and not yet consumed, while this opens the screen again.
        mScreenSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // All owned purchases come back at once, whatever the type or continuation token; Play
        // also sends INAPP_PURCHASE_ITEM_LIST and can split the list with
        // INAPP_CONTINUATION_TOKEN.
        ArrayList<String> purchases = new ArrayList<String>(mOwned.values());
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < purchases.size(); i++) {
            signatures.add("");
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (!mConsumeAnswers.isEmpty()) {
            return mConsumeAnswers.poll();
        }
        return mOwned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }
}
