/*
 * Shapes in-app billing results into JSON objects that always carry a boolean "result" and, for
 * most methods, a "data" member. Product lists and purchase lists become arrays of small objects,
 * a single purchase becomes one object, and a failed IabResult becomes an object with domain, code
 * and description. Each builder starts from responseWithResult and attaches "data" before filling
 * it, so the returned object holds the filled container. JSON errors are logged and skipped rather
 * than thrown, so callers always get an object back, possibly with fields missing.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;

import org.cocos2dx.lib.util.IabResult;
import org.cocos2dx.lib.util.Purchase;
import org.cocos2dx.lib.util.SkuDetails;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultJsonFormatter {
  private static final String TAG = ResultJsonFormatter.class.getSimpleName();

  public static JSONObject responseWithResult(boolean result) {
    JSONObject response = new JSONObject();
    try {
      response.put("result", result);
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    return response;
  }

  public static JSONObject skuDetailsListToJson(List<SkuDetails> skuDetailsList) {
    JSONObject response = responseWithResult(true);
    JSONArray data = new JSONArray();
    try {
      // The array is attached while still empty; org.json stores the array itself, so the items
      // added in the loop below appear in the returned response.
      response.put("data", data);
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    // A null list throws here. Each item has its own try, so a failing item is left out and the
    // rest are still added.
    for (SkuDetails detail : skuDetailsList) {
      try {
        JSONObject obj = new JSONObject();
        obj.put("title", detail.getTitle());
        obj.put("price", detail.getPrice());
        obj.put("description", detail.getDescription());
        obj.put("productId", detail.getSku());
        data.put(obj);
      } catch (JSONException e) {
        Log.d(TAG, "error: " + e);
      }
    }
    return response;
  }

  /**
   * Builds the per-purchase object shared by purchaseToJson and purchaseListToJson, mapping the
   * order id to "receiptId".
   */
  public static JSONObject jsonObjectWithPurchase(Purchase purchase) {
    JSONObject obj = new JSONObject();
    try {
      obj.put("productId", purchase.getSku());
      obj.put("receiptId", purchase.getOrderId());
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    return obj;
  }

  public static JSONObject purchaseToJson(Purchase purchase) {
    JSONObject response = responseWithResult(true);
    try {
      response.put("data", jsonObjectWithPurchase(purchase));
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    return response;
  }

  public static JSONObject purchaseListToJson(List<Purchase> purchaseList) {
    JSONObject response = responseWithResult(true);
    JSONArray data = new JSONArray();
    try {
      response.put("data", data);
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    for (Purchase purchase : purchaseList) {
      data.put(jsonObjectWithPurchase(purchase));
    }
    return response;
  }

  public static JSONObject iabResultErrorToJson(IabResult error) {
    JSONObject response = responseWithResult(false);

    JSONObject data = new JSONObject();
    try {
      response.put("data", data);
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }

    // Picks a domain from the response code. For example, -1005 gives "IabHelperError", 7 gives
    // "IabError", and -1 or 9 stay "UnknownError".
    String domain = "UnknownError";
    int code = error.getResponse();
    if (code < -1000) {
      domain = "IabHelperError";
    } else if (code >= 0 && code < 9) {
      domain = "IabError";
    }

    try {
      data.put("domain", domain);
      data.put("code", code);
      data.put("description", error.getMessage());
    } catch (JSONException e) {
      Log.d(TAG, "error: " + e);
    }
    return response;
  }
}
