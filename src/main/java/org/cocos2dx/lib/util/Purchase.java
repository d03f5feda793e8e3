/*
 * Keeps the purchase JSON and signature as received and, when built, pulls the order ID, SKU and
 * token out of the JSON. toString packs the type, JSON and signature back into one JSON object.
 */
package org.cocos2dx.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it. toString gives the JSON that ReceiptStore stores
 * and reads back through this constructor.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Throws JSONException on text that is not a JSON object. optString gives an empty string
        // for a missing key, so an absent purchaseToken becomes the empty token that consume
        // rejects.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        // The parsed fields are not written out; reading them back means parsing originalJson
        // again.
        JSONObject json = new JSONObject();
        try {
            json.put("itemType", mItemType);
            json.put("originalJson", mOriginalJson);
            json.put("signature", mSignature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
