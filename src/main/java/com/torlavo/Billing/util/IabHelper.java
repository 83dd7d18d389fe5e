/*
 * Wraps the bound billing service for in-app items. startSetup binds it and reports whether
 * billing is supported; after that, queryInventoryAsync, launchPurchaseFlow and consumeAsync call
 * it through mService, and dispose unbinds it. The async calls post their work to a Handler on the
 * main looper, so the service call and the listener both run on the main thread, in the order they
 * were posted. A purchase spans two calls: launchPurchaseFlow stores a request code and a
 * listener, and handleActivityResult, fed from the activity's onActivityResult, matches them and
 * clears them. Every outcome passes through result(), which wraps a code in an IabResult.
 */
package com.torlavo.Billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3) for in-app items.
 * Async calls return at once and call their listener later on the main thread.
 */
public class IabHelper {
	// The billing service's response codes, then the helper's own
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;

	// Keys of the billing service's bundles and intents
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Sent with every service call; setup succeeds only if the service supports this version for
	 * ITEM_TYPE_INAPP.
	 */
	private static final int API_VERSION = 3;

	private final Context mContext;
	/**
	 * Bound to the main looper, so posted work and listeners run on the UI thread whichever thread
	 * posts them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	// the purchase waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only while a purchase started by launchPurchaseFlow waits for handleActivityResult;
	 * it doubles as the pending flag, so mRequestCode counts only while this is set.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Unlike the other listeners, this one takes the purchase first and the result second.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Purchases' signatures are not checked here. */
	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the context is kept, for the package name, binding and unbinding; base64PublicKey
		// is not stored.
		mContext = ctx;
	}

	/**
	 * This flag only gates the Log.d call in result(); the class logs nothing else.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and asks whether it supports in-app billing. */
	public void startSetup(OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface gives null for a null binder, which is what the fallback post below
				// passes, so that path reports BILLING_UNAVAILABLE (3).
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					result = result(mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Setup.");
				} catch (RemoteException e) {
					result = result(IABHELPER_REMOTE_EXCEPTION, "Setup: " + e);
				}
				// Android delivers this callback on the main thread; if the service reconnects
				// later, setup is reported again.
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// mServiceConn is set only when the bind succeeds, so in any other case dispose unbinds
		// nothing. A failed bind still reports setup, posted with a null binder, so the listener
		// runs after startSetup returns, just as it does on success.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) mServiceConn = conn;
		else mHandler.post(() -> conn.onServiceConnected(null, null));
	}

	/** Unbinds the billing service; the helper is not used after this. */
	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Clearing the listener makes handleActivityResult return false for any result that
		// arrives later.
		mPurchaseListener = null;
	}

	/** Builds the inventory from the owned purchases that the billing service lists. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// The service call runs synchronously inside the posted task, so mService must already be
		// connected when it runs; call this only after setup has succeeded.
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				// getInt gives 0, which is RESULT_OK, when the bundle has no RESPONSE_CODE.
				int response = owned.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
					// Data and signatures are paired by index. Inventory keys purchases by SKU, so
					// for a repeated SKU the last entry wins. A JSON error stops the loop, and the
					// purchases added so far still reach the listener.
					for (int i = 0; i < data.size(); i++) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				}
				result = result(response, "Inventory.");
			} catch (RemoteException | JSONException e) {
				// A remote failure and unreadable purchase data are both reported as
				// IABHELPER_BAD_RESPONSE.
				result = result(IABHELPER_BAD_RESPONSE, "Inventory: " + e);
			}
			// On a non-OK response the inventory is empty but never null.
			listener.onQueryInventoryFinished(result, inv);
		});
	}

	/** Starts the buy intent for sku; handleActivityResult hands its outcome to listener. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result;
		try {
			// Unlike the async calls, this runs at once on the caller's thread and needs a
			// connected mService.
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			result = result(buy.getInt(RESPONSE_CODE), "Buy " + sku);
			if (result.isSuccess()) {
				PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// These are stored only after the intent sender has started, so a launch that
				// throws leaves no purchase pending. A second launch before the first one's result
				// replaces the first listener.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
			result = result(IABHELPER_REMOTE_EXCEPTION, "Buy " + sku + ": " + e);
		}
		// Failures are reported immediately with a null purchase. For example, a buy bundle
		// carrying response 1 fails isSuccess and reaches the listener here with nothing launched.
		listener.onIabPurchaseFinished(result, null);
	}

	/** Hands the pending purchase's result to its listener; false for any other request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and any result that arrives when no purchase is pending, are left
		// for the caller to handle.
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before it is called, so each launch is answered once, and a
		// listener that launches again is not wiped.
		mPurchaseListener = null;

		// A missing RESPONSE_CODE extra counts as OK, so an intent carrying only purchase data
		// goes on to parsing; a null intent counts as a bad response (-1002).
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		Purchase purchase = null;
		// RESULT_CANCELED always wins and is reported as 1. RESULT_OK without purchase data turns
		// code 0 into -1002, while a non-zero code is kept as it is. Only RESULT_OK with purchase
		// data and code 0 builds a Purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		} else if (resultCode != Activity.RESULT_OK || purchaseData == null) {
			if (response == BILLING_RESPONSE_RESULT_OK) response = IABHELPER_BAD_RESPONSE;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				// Purchase data lacking productId or purchaseToken throws, which gives -1002 and a
				// null purchase.
				purchase = new Purchase(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
			} catch (JSONException e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		listener.onIabPurchaseFinished(result(response, "Purchase."), purchase);
		return true;
	}

	/** Asks the billing service to consume the purchase, so that it can be bought again. */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mHandler.post(() -> {
			IabResult result;
			try {
				// The service's return code becomes the result unchanged; the token in
				// purchase.getToken() tells the service which item to consume.
				result = result(mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
			} catch (RemoteException e) {
				result = result(IABHELPER_REMOTE_EXCEPTION, "Consume: " + e);
			}
			// The listener gets back the same Purchase object, whatever the outcome.
			listener.onConsumeFinished(purchase, result);
		});
	}

	/**
	 * Every IabResult this class reports passes through here, so debug logging shows each
	 * outcome's message and code.
	 */
	private IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog) Log.d("IabHelper", result.toString());
		return result;
	}
}
