// Stand-in for the Play Store's billing service interface (v3), not in this repo: only the calls
// IabHelper makes, written in place of its AIDL. The Stub answers in-process only.
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() { attachInterface(this, DESCRIPTOR); }

		public static IInAppBillingService asInterface(IBinder binder) {
			// A remote binder yields null here, unlike an AIDL-generated asInterface, which wraps
			// it in a proxy.
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() { return this; }
	}
}
