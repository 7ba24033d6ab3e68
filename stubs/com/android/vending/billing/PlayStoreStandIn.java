// Stand-in for the Play Store's billing service over the prices handed to it. It answers unpaid: nothing is
// sold; only a test, in a subclass of its own, sets it to paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices;
	private final Set<String> unconsumedTokens = new HashSet<String>();
	private int orders;
	protected boolean paid;

	public PlayStoreStandIn(Context context, Map<String, String> prices) {
		this.context = context;
		this.prices = prices;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				// Details carry only productId and price, ignoring type and API version, unlike
				// Play's fuller SKU details.
				details.add(new JSONObject(Map.of("productId", sku, "price", prices.get(sku))).toString());
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		// Unpaid, this answers code 1 with no buy intent, where Play returns a buy intent and its
		// purchase screen reports any cancel.
		answer.putInt("RESPONSE_CODE", paid ? 0 : 1);
		if (!paid) {
			return answer;
		}
		String token = UUID.randomUUID().toString();
		unconsumedTokens.add(token);
		String sale = new JSONObject(Map.of("orderId", "order-" + ++orders, "productId", sku,
				"developerPayload", developerPayload, "purchaseToken", token)).toString();
		// what the purchase screen returns to the app
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", sale);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, result,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return unconsumedTokens.remove(purchaseToken) ? 0 : 8;
	}
}
