// Stand-in for the Play Store's billing service, not in this repo and not rebuilt. It takes no
// payment: in-app billing v3 is supported, nothing is owned, a buy is cancelled with no buy
// intent, and nothing can be consumed.
package com.android.vending.billing;

import static com.torlavo.Billing.util.IabHelper.*;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService extends IInAppBillingService.Stub {
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ITEM_TYPE_INAPP.equals(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle buy = new Bundle();
		buy.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
		return buy;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Unlike the Play service's reply, this bundle carries no RESPONSE_CODE; IabHelper's
		// getInt then reads 0, which is OK.
		Bundle owned = new Bundle();
		owned.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
		owned.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>());
		return owned;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // the item is not owned
	}
}
