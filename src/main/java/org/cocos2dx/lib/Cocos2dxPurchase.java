/*
 * Connects the native side to in-app billing through one IabHelper held in a static field. setup
 * loads stored receipts and starts the helper. Each operation started after that (purchase,
 * purchaseWithConsume, fetchSKUDetailList, restorePurchasedItem, recoverUntreatedPurchase) runs
 * asynchronously and answers through one of four native callbacks with a JSON string: either an
 * error built by ResultJsonFormatter or the result data. Successful purchases and consumes are
 * recorded through ReceiptStore before they are reported. Inventory queries are posted to the UI
 * thread, while purchase flows are launched from the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.util.IabHelper;
import org.cocos2dx.lib.util.IabResult;
import org.cocos2dx.lib.util.Inventory;
import org.cocos2dx.lib.util.Purchase;

public class Cocos2dxPurchase {
    /**
     * Request code given to both launchPurchaseFlow calls in this class.
     */
    static final int RC_REQUEST = 10000;

    /**
     * Created by getHelper during setup and cleared by dispose. Every other method dereferences
     * this field directly, so setup must have run first, and after dispose no billing call may
     * come until setup runs again.
     */
    static IabHelper sIabHelper;

    /**
     * Returns null before setup and after dispose.
     */
    public static IabHelper getIabHelper() {
        return sIabHelper;
    }

    /**
     * Creates the helper only once, from the current Cocos2dxActivity context, which must be an
     * Activity for the cast to succeed.
     */
    private static IabHelper getHelper() {
        if (sIabHelper == null) {
            Activity activity = (Activity) Cocos2dxActivity.getContext();
            sIabHelper = new IabHelper(activity);
            sIabHelper.enableDebugLogging(true);
        }
        return sIabHelper;
    }

    /**
     * Must be called before any other billing method. It loads stored receipts, so
     * ReceiptStore.saveReceipt has a list to check against, and it creates the helper that all the
     * others use.
     */
    public static void setup() {
        Log.d(TAG, "setup");
        //購入済みアイテム取得
        ReceiptStore.loadReceipt();
        IabHelper iabHelper = getHelper();
        iabHelper.enableDebugLogging(true);

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "onIabSetupFinished " + result.toString());
                // A failed setup is only logged: no native callback reports it, and later billing
                // calls still go to this helper.
                if (result.isFailure()) {
                    return;
                }
            }
        });

    }

    /**
     * On success the receipt is stored before the result is reported, and the item is not
     * consumed, unlike in purchaseWithConsume.
     */
    public static void purchase(final String productID) {
        Log.d(TAG, "purchase productID: " + productID);
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        sIabHelper.launchPurchaseFlow(activity, productID, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                String purchaseText = "";
                // purchase may be null when the flow fails, so the log text defaults to empty.
                if (purchase != null) {
                    purchaseText = purchase.toString();
                }
                Log.d(TAG, "onIabPurchaseFinished \n" + result.toString() + "\n" + purchaseText);

                if (result.isFailure()) {
                    //Errorを返す.
                    String resultJson = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                    purchaseFinished(resultJson);
                } else {
                    saveReceipt(purchase);
                    String resultJson = ResultJsonFormatter.purchaseToJson(purchase).toString();
                    purchaseFinished(resultJson);
                }
            }
        });
    }

    /**
     * SKU list from the latest fetchSKUDetailList call. restorePurchasedItem queries with this
     * same list, and it stays null until the first fetch.
     */
    static ArrayList<String> sSkuList = null;

    public static void fetchSKUDetailList(String[] skuList) {

        // A new list on each call, so SKUs from an earlier fetch are dropped; for example,
        // fetching {a, b} and then {c} leaves only c.
        sSkuList = new ArrayList<String>();

        for (String productID : skuList) {
            sSkuList.add(productID);
        }
        Log.d(TAG, "fetchSKUDetail skuList: " + sSkuList);
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the static field when the Runnable runs, not when it was posted.
                sIabHelper.queryInventoryAsync(true, sSkuList,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result,
                                                                 Inventory inventory) {
                                Log.d(TAG, "onQueryInventoryFinished " + result.toString());
                                if (result.isFailure()) {
                                    String jsonString = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                                    fetchItemDetailListFinished(jsonString);
                                } else {
                                    // Success reports the details of every SKU the returned
                                    // inventory holds.
                                    String jsonString = ResultJsonFormatter.skuDetailsListToJson(inventory.getAllSkuDetails()).toString();
                                    fetchItemDetailListFinished(jsonString);
                                }


                            }
                        });
            }
        });

    }

    /**
     * Native callbacks; each receives one JSON string, either an error object or the result of the
     * matching operation.
     */
    private native static void purchaseFinished(String jsonString);

    private native static void fetchItemDetailListFinished(String jsonString);

    private native static void restorePurchasedItemFinished(String jsonString);

    private native static void recoverUntreatedPurchaseFinished(String jsonString);

    /**
     * Reports every purchase the inventory query returns, without saving or consuming any of them.
     */
    public static void restorePurchasedItem() {
        Log.d(TAG, "restorePurchasedItem");
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "check restore sSkuList : " + sSkuList);

                sIabHelper.queryInventoryAsync(true, sSkuList,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result,
                                                                 Inventory inventory) {
                                Log.d(TAG, "onQueryInventoryFinished " + result.toString());
                                if (result.isFailure()) {
                                    String jsonString = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                                    restorePurchasedItemFinished(jsonString);
                                } else {
                                    String jsonString = ResultJsonFormatter.purchaseListToJson(inventory.getAllPurchases()).toString();
                                    Log.d(TAG, "result json : " + jsonString);
                                    restorePurchasedItemFinished(jsonString);
                                }
                            }
                        });
            }
        });

    }

    /**
     * Purchases consumed successfully in the current recoverUntreatedPurchase run; the list is
     * cleared before each run and reported when the run finishes.
     */
    public static List<Purchase> sConsumedItems = new ArrayList<Purchase>();

    /**
     * purchase must be non-null, because its toString is called for the log.
     */
    public static void saveReceipt(Purchase purchase) {
        Log.d(TAG, "saveReceipt " + purchase.toString());
        //saveに対して既にあったら無視されるようにしている
        ReceiptStore.saveReceipt(purchase);
    }

    /**
     * Unlike purchase, the result reaches purchaseFinished only after the item has been consumed,
     * or after the purchase or the consume fails.
     */
    public static void purchaseWithConsume(String productID) {
        Log.d(TAG, "purchaseWithConsume productID: " + productID);
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        sIabHelper.launchPurchaseFlow(activity, productID, RC_REQUEST, sPurchaseWithConsume);
    }

    /**
     * One listener instance shared by every purchaseWithConsume call; on success it hands the
     * purchase to forceConsume instead of reporting it.
     */
    public static IabHelper.OnIabPurchaseFinishedListener sPurchaseWithConsume = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            String purchaseText = "";
            if (purchase != null) {
                purchaseText = purchase.toString();
            }
            Log.d(TAG, "onIabPurchaseFinished \n" + result.toString() + "\n" + purchaseText);

            if (result.isFailure()) {

                //Errorを返す.
                String resultJson = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                purchaseFinished(resultJson);

            } else {
                forceConsume(purchase);

            }
        }
    };


    /**
     * On a successful consume, this records the receipt and then reports the purchase JSON through
     * purchaseFinished.
     */
    public static void forceConsume(final Purchase purchase) {
        sIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                String purchaseText = "";
                if (purchase != null) {
                    purchaseText = purchase.toString();
                }
                Log.d(TAG, "onConsumeFinished \n" + result.toString() + "\n" + purchaseText);
                if (result.isFailure()) {
                    int responseCode = result.getResponse();
                    // Retry the consume for these response codes, report the error otherwise
                    switch (responseCode) {
                        // Codes 2, 6 and the helper's remote-exception code start another
                        // consumeAsync at once, with no retry count. So purchaseFinished is called
                        // only when a consume succeeds or fails with some other code. Here
                        // purchase is the listener's parameter, which shadows the method's
                        // argument.
                        case 2:
                        case 6:
                        case IabHelper.IABHELPER_REMOTE_EXCEPTION:
                            forceConsume(purchase);
                            break;
                        default:
                            String resultJson = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                            purchaseFinished(resultJson);
                    }
                } else {
                    saveReceipt(purchase);
                    String resultJson = ResultJsonFormatter.purchaseToJson(purchase).toString();
                    purchaseFinished(resultJson);
                }
            }
        });
    }

    /**
     * The null check makes a second call do nothing; a later setup creates a fresh helper through
     * getHelper.
     */
    public static void dispose() {

        if (sIabHelper != null) {
            sIabHelper.dispose();
            sIabHelper = null;
        }
    }

    /**
     * Asked once per owned purchase during recovery; true means that purchase is consumed.
     */
    private native static boolean isConsumePurchase(String productID);

    public final static String TAG = Cocos2dxPurchase.class.getSimpleName();

    /**
     * Recovery listener: from the owned purchases it picks those the native side marks as
     * consumable and consumes them one after another. Failures on single items are only logged, so
     * the final report lists just the successes. For example, with owned A and B where only A is
     * consumable, only A is consumed, and the JSON holds A, or is empty if that consume fails.
     */
    private static final IabHelper.QueryInventoryFinishedListener sConsumeOwnedPurchases = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            String inventoryText = "";
            if (inventory != null) {
                inventoryText = inventory.toString();
            }
            Log.d(TAG, "onQueryInventoryFinished \n" + result.toString() + "\n" + inventoryText);

            // Is it a failure?
            if (result.isFailure()) {
                String resultJson = ResultJsonFormatter.iabResultErrorToJson(result).toString();
                recoverUntreatedPurchaseFinished(resultJson);
                return;
            }
            List<Purchase> purchases = new ArrayList<Purchase>();

            for (final Purchase purchase : inventory.getAllPurchases()) {
                if (isConsumePurchase(purchase.getSku())) {
                    purchases.add(purchase);
                }
            }

            // Cleared before the sequence starts, so results from a previous run are not reported
            // again.
            sConsumedItems.clear();
            sIabHelper.consumeAsyncSequential(purchases, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d(TAG, "onConsumeFinished");
                    Log.d(TAG, "purchase: " + purchase.toString() + "\n" + "result: " + result.toString() + "\n\n");
                    if (result.isSuccess()) {
                        saveReceipt(purchase);
                        sConsumedItems.add(purchase);
                    }
                }
            }, new IabHelper.OnConsumeMultiFinishedListener() {
                @Override
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    Log.d(TAG, "onConsumeMultiFinished");
                    // Built from sConsumedItems rather than from the purchases and results passed
                    // in.
                    String resultJson = ResultJsonFormatter.purchaseListToJson(sConsumedItems).toString();
                    recoverUntreatedPurchaseFinished(resultJson);
                }

            });
        }
    };

    /**
     * Starts recovery on the UI thread; the outcome arrives through
     * recoverUntreatedPurchaseFinished from sConsumeOwnedPurchases.
     */
    public static void recoverUntreatedPurchase() {
        Log.d(TAG, "recoverUntreatedPurchase");
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No SKU list is passed here, unlike the fetch and restore queries.
                sIabHelper.queryInventoryAsync(false, null, sConsumeOwnedPurchases);
            }
        });
    }
}
