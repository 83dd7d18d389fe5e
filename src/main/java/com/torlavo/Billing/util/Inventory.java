/*
 * Maps each SKU to its purchase. IabHelper fills it package-privately during a query, and a later
 * purchase of the same SKU replaces the earlier one.
 */
package com.torlavo.Billing.util;

import java.util.HashMap;
import java.util.Map;

/** The items the user owns, by SKU. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** The purchase of sku, or null if it is not owned. */
	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

	void addPurchase(Purchase purchase) { mPurchases.put(purchase.getSku(), purchase); }
}
