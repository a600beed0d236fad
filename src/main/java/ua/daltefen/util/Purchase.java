package ua.daltefen.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the purchase data (JSON) the billing service returned, and its signature.
 */
public class Purchase {
	final String originalJson;
	final String signature;
	private final String sku;

	Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.sku = new JSONObject(originalJson).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
