/*
 * Stores purchases and product details by SKU; IabHelper's inventory query fills it, and its
 * listener reads copied lists.
 */
package org.cocos2dx.lib.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a queryInventory call found: the owned purchases and the product details, by SKU.
 */
public class Inventory {
    /**
     * Insertion-ordered. A second entry with the same SKU replaces the first but keeps its place,
     * so each SKU appears once.
     */
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public List<SkuDetails> getAllSkuDetails() {
        // Returns a new list on each call, so callers may change it without touching the
        // inventory.
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    @Override
    public String toString() {
        return "Inventory: purchases " + mPurchaseMap.keySet() + ", details " + mSkuMap.keySet();
    }
}
