/*
 * Stand-in: the store's in-app billing service interface (API version 3), with only the calls that
 * BillingClient makes. Stub.asInterface serves a local binder only; nothing is marshalled.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's in-app billing service. Each Bundle it answers holds RESPONSE_CODE, 0 for success.
 */
public interface IInAppBillingService extends IInterface {

	/**
	 * @return 0 if the store sells items of type ("inapp" or "subs") to packageName.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * @param skusBundle holds ITEM_ID_LIST, the SKUs asked for.
	 * @return DETAILS_LIST: the JSON details of those SKUs that are items of type.
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * @return BUY_INTENT: a PendingIntent of the purchase screen for sku.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * @return INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST: the
	 * owned items of type.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * Base of a service implementation in this process.
	 */
	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * Registers this binder as the local service.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * @return the service behind a local binder, or null.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, unlike the generated AIDL stub, which
			// wraps it in a proxy that marshals each call.
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
