/*
 * Holds the purchase JSON that the purchase screen returns; the constructor throws JSONException
 * on text that isn't a JSON object, while each getter reads with optString and so does not throw
 * when a field is missing.
 */
package com.norvolio.games.motochampion.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the JSON that the purchase screen returns.
 */
public class Purchase {
	private final JSONObject mJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getOrderId() {
		return mJson.optString("orderId");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String toString() {
		return "PurchaseInfo:" + mJson;
	}
}
