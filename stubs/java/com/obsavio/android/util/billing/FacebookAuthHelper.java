// Stand-in for the wire engine's in-app billing helper, which talks to Google Play Billing (not on
// Maven Central). It answers "not purchased" for every product; only a test's own call to
// setPurchase records a purchase. Nothing is ever bought here.
package com.obsavio.android.util.billing;

import android.content.Intent;

import com.obsavio.android.action.PurchaseAction;
import com.obsavio.android.action.RestoreAction;

import java.util.HashMap;
import java.util.Map;

public class FacebookAuthHelper {
	private static final Map<String, String> purchases = new HashMap<String, String>();

	/** For tests: records that the product was bought, with this purchase token. */
	public static synchronized void setPurchase(String sku, String purchaseToken) {
		purchases.put(sku, purchaseToken);
	}

	/** For tests: forgets all purchases. */
	public static synchronized void clearPurchases() {
		purchases.clear();
	}

	/** No store to buy from: the purchase is cancelled unless a test has recorded it. */
	public static void startPurchase(PurchaseAction action) throws PlayBillingException {
		if (getPurchaseToken(action.getProductId()) != null)
			action.runOnSuccess(action.getContainer());
		else
			action.runOnCancel(action.getContainer());
	}

	public static void subscribe(String sku) throws PlayBillingException {
		throw new PlayBillingException("Billing is not available.");
	}

	public static synchronized boolean isProductAvailable(String sku) {
		return purchases.containsKey(sku);
	}

	public static synchronized String getReceipt(String sku) throws PlayBillingException {
		String token = purchases.get(sku);
		return token == null ? null : toReceipt(token);
	}

	public static synchronized String getSignature(String sku) {
		return null;
	}

	/** The purchase token of a product, or of a receipt made by toReceipt. */
	public static synchronized String getPurchaseToken(String skuOrReceipt) {
		if (skuOrReceipt == null)
			return null;
		if (purchases.containsKey(skuOrReceipt))
			return purchases.get(skuOrReceipt);
		try {
			return new org.json.JSONObject(skuOrReceipt).optString("purchaseToken", null);
		} catch (org.json.JSONException e) {
			return null;
		}
	}

	public static String toReceipt(String purchaseToken) {
		return "{\"purchaseToken\":" + org.json.JSONObject.quote(purchaseToken) + "}";
	}

	public static synchronized void consumeReceipt(String receipt) {
		String token = getPurchaseToken(receipt);
		purchases.values().remove(token);
	}

	public static boolean isAuthorized(RestoreAction action) throws PlayBillingException {
		return !purchases.isEmpty();
	}

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
