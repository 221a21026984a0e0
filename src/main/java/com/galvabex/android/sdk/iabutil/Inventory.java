/*
 * Keeps owned purchases by sku in insertion order; package code adds them, and the list getters
 * return fresh copies that leave the map untouched.
 */
package com.galvabex.android.sdk.iabutil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The owned (unconsumed) purchases, by sku.
public class Inventory {
	final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchases.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	void addPurchase(Purchase purchase) {
		// A repeated sku replaces the earlier purchase yet keeps its original position in the
		// order.
		mPurchases.put(purchase.getSku(), purchase);
	}
}
