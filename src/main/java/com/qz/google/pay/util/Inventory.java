/*
 * Holds owned purchases keyed by sku in insertion order. A second purchase of the same sku
 * replaces the first, and getAllPurchases returns a new list.
 */
package com.qz.google.pay.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
