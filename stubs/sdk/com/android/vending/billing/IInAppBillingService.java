// Stand-in for the Play Store's in-app billing service interface (API 3), with only the calls the
// app's PaymentContext makes. The store is not rebuilt: a binder that is not a local
// implementation is answered unpaid, as by a store account that owns nothing and cannot buy
// (billing is supported, no purchases are owned, and every buy intent fails with
// BILLING_UNAVAILABLE). A local implementation, such as one a test installs, answers for itself.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		static final int RESULT_OK = 0;
		static final int RESULT_BILLING_UNAVAILABLE = 3;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) return null;
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			return new Unpaid(binder);
		}
	}

	final class Unpaid implements IInAppBillingService {

		private final IBinder mRemote;

		Unpaid(IBinder remote) {
			mRemote = remote;
		}

		@Override
		public IBinder asBinder() {
			return mRemote;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return Stub.RESULT_OK;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			final Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", Stub.RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			final Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", Stub.RESULT_BILLING_UNAVAILABLE);
			return bundle;
		}
	}
}
