/*
 * Stand-in for the game's C++ side, which implements the plug-ins' native methods and can't run
 * here: Robolectric shadows of those methods (listed in robolectric.properties) that record every
 * call with its argument, in order, and answer isConsumePurchase from the product ids that their
 * caller names as consumable.
 */
package org.cocos2dx.cpp;

import android.os.Looper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxPurchase;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import plugin.cocos2dx.alert.AlertDialogHelper;
import plugin.cocos2dx.ncmb.NCMBHelper;
import plugin.cocos2dx.sns.SNSHelper;

import static org.robolectric.Shadows.shadowOf;

public class GameNative {

    /** Each call as {method, argument}; the argument is null for alertResult. */
    private static final List<String[]> sCalls = new ArrayList<String[]>();
    public static final Set<String> consumable = new HashSet<String>();
    /** Where the example prints each call as it arrives; null in tests. */
    public static PrintStream echo = null;

    private static synchronized void record(String method, String argument) {
        String[] call = {method, argument};
        sCalls.add(call);
        if (echo != null) {
            echo.println("native " + describe(call));
        }
    }

    private static String describe(String[] call) {
        return call[0] + "(" + (call[1] == null ? "" : call[1]) + ")";
    }

    /** The calls not yet taken by next, as "method(argument)". */
    public static synchronized List<String> pending() {
        List<String> calls = new ArrayList<String>();
        for (String[] call : sCalls) {
            calls.add(describe(call));
        }
        return calls;
    }

    /**
     * Runs the main looper until a call of the method has arrived, then takes the first one and
     * returns its argument. Fails after five seconds.
     */
    public static String next(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (GameNative.class) {
                for (String[] call : sCalls) {
                    if (call[0].equals(method)) {
                        sCalls.remove(call);
                        return call[1];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no call of " + method + "; calls: " + pending());
    }

    @Implements(value = Cocos2dxPurchase.class, isInAndroidSdk = false)
    public static class Purchase {
        /** Robolectric calls this after each test: every test starts with no calls. */
        @Resetter
        public static void reset() {
            synchronized (GameNative.class) {
                sCalls.clear();
                consumable.clear();
            }
        }

        @Implementation
        protected static void purchaseFinished(String jsonString) {
            record("purchaseFinished", jsonString);
        }

        @Implementation
        protected static void fetchItemDetailListFinished(String jsonString) {
            record("fetchItemDetailListFinished", jsonString);
        }

        @Implementation
        protected static void restorePurchasedItemFinished(String jsonString) {
            record("restorePurchasedItemFinished", jsonString);
        }

        @Implementation
        protected static void recoverUntreatedPurchaseFinished(String jsonString) {
            record("recoverUntreatedPurchaseFinished", jsonString);
        }

        @Implementation
        protected static boolean isConsumePurchase(String productID) {
            return consumable.contains(productID);
        }
    }

    @Implements(value = AlertDialogHelper.class, isInAndroidSdk = false)
    public static class Alert {
        @Implementation
        protected static void alertResult() {
            record("alertResult", null);
        }
    }

    @Implements(value = NCMBHelper.class, isInAndroidSdk = false)
    public static class Ncmb {
        @Implementation
        protected static void fetchResult(String resultJson) {
            record("fetchResult", resultJson);
        }
    }

    @Implements(value = SNSHelper.class, isInAndroidSdk = false)
    public static class Sns {
        @Implementation
        protected static void postResult(String result) {
            record("postResult", result);
        }
    }
}
