/*
 * Binds Google Play's billing service through startSetup, then uses the bound interface to buy,
 * list and consume in-app items. A purchase is split in two: launchPurchaseFlow stores the request
 * code and listener, and the owning activity must pass its activity result to
 * handleActivityResult, which clears them and calls the listener. Inventory queries and consumes
 * each run on a new thread and post their listeners through the main-looper handler. startSetup
 * must have reported success before any other call, because those calls read the bound service
 * directly. dispose unbinds and drops the pending purchase.
 */
package org.cocos2dx.lib.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Helper over Google Play's in-app billing service (API version 3, item type "inapp"). Queries and
 * consumes run off the UI thread; every listener is called back on it.
 */
public class IabHelper {
    // Google Play's response codes, 0 to 8, are described in RESPONSE_DESCRIPTIONS.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported by startSetup when the service cannot be bound or the binder yields no
     * interface.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, all below -1000.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These negative codes fall outside RESPONSE_DESCRIPTIONS, so getResponseDesc gives them the
     * generic label.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed as the version argument of every service call.
     */
    static final int API_VERSION = 3;

    /**
     * Indexed by response code, so entry 7 describes code 7.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};

    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Bound to the main looper, so every posted listener call runs on the UI thread, whichever
     * thread did the work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Keeps its last value after a purchase ends, so only a null mPurchaseListener shows that no
     * purchase is pending.
     */
    private int mRequestCode;
    /**
     * Only one purchase can be pending at a time; a second launch replaces the first one's
     * listener.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context ctx) {
        // The application context outlives any activity, and the same context both binds and
        // unbinds the service.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Example: 7 gives "7:Item Already Owned", while -1005, and any code of 9 or above, gets the
     * ":IabHelper code" label.
     */
    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return code + ":" + RESPONSE_DESCRIPTIONS[code];
        }
        return code + ":IabHelper code";
    }

    /**
     * Binds Google Play's billing service and reports whether it supports in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android calls these methods on the main thread, so the setup listener runs there.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // isBillingSupported answers 0 when in-app items at this API version are
                    // supported for the package; any other code makes the result a failure.
                    int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, "Checked for in-app billing support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls find no service until a new connection sets it.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because recent Android versions reject binding a service
        // from an implicit intent.
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, handleActivityResult returns false for any late result of an
        // interrupted purchase.
        mPurchaseListener = null;
    }

    /**
     * Starts Google Play's purchase screen for result. Its answer comes back through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            // The developer payload is passed as an empty string.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the purchase screen opens, because its result may reach
                // handleActivityResult any time after.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The empty Intent fills nothing into the sender's intent, and the three zeros set
                // no flags.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Failures before the screen opens are reported at once, on the caller's thread, with no
        // purchase; the listener is not kept.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false when the result is not for the pending purchase; otherwise its listener gets
     * the purchase or the error.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is taken only when its code matches the stored one and a listener is waiting;
        // false lets the caller hand the result on.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so the listener can start another purchase and a repeated
        // result with the same code is refused.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Order matters: a cancel wins even when data is present, and a missing Intent is reported
        // before an unexpected result code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK, so the purchase data and signature alone
            // decide success.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature.");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        // True even for failures, because the result belonged to the pending purchase and its
        // listener has been told.
        return true;
    }

    /**
     * Gathers the owned purchases and, when querySkuDetails is set, the details of moreSkus (which
     * may be null). The inventory is null on failure.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so concurrent queries are not queued against each
        // other.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(querySkuDetails, moreSkus, inventory);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the listener gets null rather than the purchases gathered
                        // before the error.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks on the service, so it runs only on the worker thread of queryInventoryAsync. It fills
     * the given inventory and returns at the first failing step.
     */
    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory) {
        String packageName = mContext.getPackageName();
        try {
            String continueToken = null;
            // Owned items arrive in pages; the loop asks again with each continuation token, and a
            // null or empty token ends it.
            do {
                Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // The two lists are paired by position: signature i belongs to purchase data
                    // i.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            // When details are not wanted, or no SKUs are given, no details call is made and the
            // inventory holds purchases only.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                // The service takes the SKU list inside a bundle, so the caller's list is copied
                // into an ArrayList.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    // One malformed entry fails the whole query with IABHELPER_BAD_RESPONSE.
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    private IabResult consume(Purchase purchase) {
        String token = purchase.getToken();
        // getToken is empty when the JSON had no purchaseToken, and then the service is not asked.
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku " + purchase.getSku());
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // The service's code is kept as it is, so the result succeeds only when the service
            // answered 0.
            return new IabResult(response, "Consumed sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // Runs as a sequential consume of one purchase; only the single listener hears.
        consumeAsyncSequential(Collections.singletonList(purchase), listener, null);
    }

    /**
     * Consumes the purchases in turn. The single listener hears after each consume, then the multi
     * listener once with every purchase and result, also for an empty list.
     */
    public void consumeAsyncSequential(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                                       final OnConsumeMultiFinishedListener multiListener) {
        // One worker thread consumes the purchases in list order, each waiting for the service
        // before the next begins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                for (final Purchase purchase : purchases) {
                    final IabResult result = consume(purchase);
                    results.add(result);
                    if (singleListener != null) {
                        // Posts run in the order they were made, so every single-listener call
                        // reaches the main thread before the multi-listener call.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                singleListener.onConsumeFinished(purchase, result);
                            }
                        });
                    }
                }
                if (multiListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // results has one entry per purchase, in the same order; for an empty
                            // list both lists are empty.
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    });
                }
            }
        }).start();
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
