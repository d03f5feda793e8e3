/*
 * Reads a product's SKU, title, price and description from one JSON entry of the service's
 * DETAILS_LIST.
 */
package org.cocos2dx.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play's getSkuDetails reports them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mPrice;
    private final String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // A missing key leaves its field an empty string, and the price stays the display text the
        // service sent.
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mPrice = o.optString("price");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
