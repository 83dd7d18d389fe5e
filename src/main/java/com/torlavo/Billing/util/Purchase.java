/*
 * Parses the purchase JSON once, in the constructor, into immutable fields, and keeps the
 * signature beside them.
 */
package com.torlavo.Billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the billing service's purchase data (JSON) and its signature. */
public class Purchase {
	private final String mOrderId, mPackageName, mSku, mDeveloperPayload, mToken, mSignature;
	private final long mPurchaseTime;
	private final int mPurchaseState;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		// productId and purchaseToken are required: if either is missing, a JSONException is
		// thrown, which IabHelper reports as a bad response. The other fields default to an empty
		// string or 0.
		mSku = o.getString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.getString("purchaseToken");
		// The signature is stored as given, null included; nothing in this class checks it.
		mSignature = signature;
	}

	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getSignature() { return mSignature; }
}
