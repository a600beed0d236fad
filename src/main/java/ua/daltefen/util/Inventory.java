package ua.daltefen.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, as the billing service reported them (verified purchases only).
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<>();

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
