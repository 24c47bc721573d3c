/*
 * Handles in-app billing through the Play billing service. It binds to the service and checks
 * which item types can be billed. It then fetches owned purchases, verifies their signatures,
 * starts purchase flows, verifies their results, and finally asks a server for a cross-device
 * coupon tied to the first stored purchase. Calls to the billing service or the network run on a
 * handler over the looper passed to the constructor, and their results are posted to a handler on
 * the main looper, which updates the purchase list, saves it to shared preferences and notifies
 * listeners. Both handlers exist only between a successful onServiceConnected and
 * onServiceDisconnected, so requests sent outside that window are dropped and the sending method
 * returns false. bind and unbind are reference counted, and the constructor reloads the stored
 * purchases so callers see the last known state before the service answers.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentContext {

	public interface IPaymentContextListener {

		void onPurchasesUpdated(PaymentContext inPaymentContext);

		void onFetchingPurchasesFailed(PaymentContext inPaymentContext, String inError);
	}

	public interface OnPurchaseFinishedListener {

		void onPurchaseFinished(String inDeveloperPayload, String inOrderId, String inPurchaseToken);

		void onPurchaseAlreadyOwned();

		void onPurchaseAborted();

		void onPurchaseFailed(String inError);

		void onCrossDeviceCouponFinished(CrossDeviceCoupon inCoupon);

		void onCrossDeviceCouponFailed(String inErrorMessage);
	}

	public interface OnBuyIntentListener {

		void onBuyIntentReceived(String inSku, PendingIntent pendingIntent);

		void onBuyIntentFailed(String inSku, String inError);
	}

	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";

	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final String RESPONSE_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	private static final String RESPONSE_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	private static final String RESPONSE_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static final String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Indexed by billing response code, so getResponseDesc(7) yields "ITEM_ALREADY_OWNED"; codes
	 * outside 0..8 get a generic text instead.
	 */
	private static final String[] BILLING_RESPONSE_RESULT_MESSAGES = {

		"OK",

		"USER_CANCELED",

		"UNKNOWN",

		"BILLING_UNAVAILABLE",

		"ITEM_UNAVAILABLE",

		"DEVELOPER_ERROR",

		"ERROR",

		"ITEM_ALREADY_OWNED",

		"ITEM_NOT_OWNED"
	};

	private static final String INAPP_PURCHASE_DATA_ORDER_ID = "orderId";

	private static final String INAPP_PURCHASE_DATA_PRODUCT_ID = "productId";

	private static final String INAPP_PURCHASE_DATA_PURCHASE_TIME = "purchaseTime";

	private static final String INAPP_PURCHASE_DATA_STATE = "purchaseState";

	private static final String INAPP_PURCHASE_DATA_DEVELOPER_PAYLOAD = "developerPayload";

	private static final String INAPP_PURCHASE_DATA_PURCHASE_TOKEN = "purchaseToken";

	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final int BILLING_RESPONSE_RESULT_OK = 0;

	private static final String ITEM_TYPE_SUBSCRIPTION = "subs";

	private static final String ITEM_TYPE_IN_APP_PRODUCT = "inapp";

	private static final int API_VERSION = 3;

	/**
	 * Codes 1, 4 and 7 are requests handled by BackgroundHandler; the success and failure codes
	 * carry results to ForegroundHandler on the main thread.
	 */
	private static final int MSG_GET_PURCHASES = 1;

	private static final int MSG_GET_PURCHASES_SUCCESS = 2;

	private static final int MSG_GET_PURCHASES_FAILURE = 3;

	private static final int MSG_GET_BUY_INTENT = 4;

	private static final int MSG_GET_BUY_INTENT_SUCCESS = 5;

	private static final int MSG_GET_BUY_INTENT_FAILURE = 6;

	private static final int MSG_GET_CROSS_DEVICE_COUPON = 7;

	private static final int MSG_GET_CROSS_DEVICE_COUPON_SUCCESS = 8;

	private static final int MSG_GET_CROSS_DEVICE_COUPON_FAILURE = 9;

	private static final String PROP_DATA_NG = "data_ng";

	private static final String PREFERENCE = "data";

	/**
	 * Travels as Message.obj from the caller to the background worker and back: the caller fills
	 * the in* fields and the worker fills the out* fields.
	 */
	private static class CrossDeviceCouponData {

		OnPurchaseFinishedListener inListener;

		String inToken;

		int inExpireTime;

		CrossDeviceCoupon outCoupon;

		String outMessage;

	}

	/**
	 * Same round-trip pattern as CrossDeviceCouponData, for fetching a buy intent for one sku.
	 */
	private static class BuyIntentData {

		String inSku;

		PendingIntent outIntent;

		OnBuyIntentListener inListener;

		String outMessage;

	}

	/**
	 * Result of one full purchase fetch: either outPurchasedNG is set on success, or outMessage
	 * describes the failure.
	 */
	private static class PurchasesData {

		String outMessage;

		ArrayList<PurchaseInfo> outPurchasedNG;
	}

	/**
	 * One owned item with its purchase and expiry times in seconds since the epoch; instances live
	 * in aPurchasedNG and are persisted by saveDataNG.
	 */
	private static class PurchaseInfo {

		String sku;

		String token;

		int purchaseTime;

		int expireTime;

		private PurchaseInfo()
		{
			super();
		}

		/**
		 * Derives the expiry from the sku. For example, a purchase time of 1,000,000 s on a sku
		 * containing "monthly" adds 30 calendar days, giving about 3,592,000 s. Because Calendar
		 * works in the local time zone, a daylight-saving change inside that span can shift the
		 * result by an hour.
		 */
		public PurchaseInfo(String inSku, String inToken, int inPurchaseTime) throws IllegalArgumentException
		{
			super();

			if (null == inSku || inSku.length() == 0) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			if (null == inToken || inToken.length() == 0) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			if (inPurchaseTime < 0) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			this.sku = inSku;
			this.token = inToken;
			this.purchaseTime = inPurchaseTime;

			int days;

			Calendar cal = Calendar.getInstance();
			// The purchase time is in seconds, so it is widened to long before multiplying by
			// 1000; an int product would overflow for any current timestamp.
			cal.setTimeInMillis((long)inPurchaseTime * 1000l);

			// This is a substring match, so any sku containing "monthly" gets 30 days. A sku with
			// neither word is rejected, and both callers of this constructor catch the exception
			// and drop that purchase.
			if (inSku.contains("monthly")) {
				days = 30;
			} else if (inSku.contains("yearly")) {
				days = 365;
			} else {
				throw new IllegalArgumentException("Unsupported sku found");
			}

			cal.add(Calendar.DAY_OF_YEAR, days);

			this.expireTime = (int)(cal.getTimeInMillis() / 1000l);
		}

		/**
		 * Used when restoring from preferences. The expiry must lie strictly after the purchase
		 * time, so a stored entry with e <= p is rejected and loadDataNG skips it.
		 */
		public PurchaseInfo(String inSku, String inToken, int inPurchaseTime, int inExpireTime) throws IllegalArgumentException
		{
			super();

			if (null == inSku || inSku.length() == 0) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			if (null == inToken || inToken.length() == 0) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			if (inPurchaseTime < 0 || inExpireTime <= inPurchaseTime) {
				throw new IllegalArgumentException("Wrong parameter found");
			}

			this.sku = inSku;
			this.token = inToken;
			this.purchaseTime = inPurchaseTime;
			this.expireTime = inExpireTime;
		}
	}

	/**
	 * RSA public key parsed from the constructor's X.509 bytes; every purchase signature is
	 * checked against it with SHA1withRSA.
	 */
	private PublicKey aKey;

	private Context aContext;

	private IInAppBillingService aService;

	/**
	 * Set only after both handlers exist. startPurchase and handlePurchaseActivityResult refuse to
	 * run while it is false.
	 */
	private boolean aServiceIsSetUp;

	/**
	 * Looper for BackgroundHandler; blocking billing and HTTP calls run on it.
	 */
	private Looper aLooper;

	private Handler aBackgroundHandler;

	/**
	 * True only when the service reported subscriptions as billable. It gates
	 * getBuySubscriptionIntent and subscription purchases.
	 */
	private boolean aSubscriptionsSupported;

	private Handler aForegroundHandler;

	private ServiceConnection aServiceConnection = new ServiceConnection(this);

	/**
	 * The array grows but never shrinks. Non-null entries stay packed from index 0 with nulls at
	 * the tail, which lets the fire methods stop at the first null.
	 */
	private IPaymentContextListener[] aPaymentContextListeners;

	/**
	 * Number of bind calls not yet matched by unbind; the service stays bound while this is above
	 * zero.
	 */
	private int aBindingCount;

	/**
	 * Replaced wholesale by a successful fetch or extended by addPurchasedNG. Its first element is
	 * the one getCrossDeviceCoupons sends to the server.
	 */
	private ArrayList<PurchaseInfo> aPurchasedNG = new ArrayList<PurchaseInfo>();

	private boolean aPurchasesPulledOnce;

	private final String aUrlGetCrossDeviceCoupon;

	private CrossDeviceCoupon aCrossDeviceCoupon;

	/**
	 * Any failure to parse the key is rethrown as IllegalArgumentException. The application
	 * context is kept so that a passed Activity is not retained.
	 */
	public PaymentContext(Context inContext, byte[] inPublicKey, Looper inLooper, String inUrlGetCrossDeviceCoupon)
	{
		super();

		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			aKey = keyFactory.generatePublic(new X509EncodedKeySpec(inPublicKey));
		} catch (Throwable t) {
			throw new IllegalArgumentException(t);
		}

		aUrlGetCrossDeviceCoupon = inUrlGetCrossDeviceCoupon;

		aContext = inContext.getApplicationContext();
		aLooper = inLooper;
		// No listener can be registered yet, so the update notification inside loadDataNG returns
		// early here.
		loadDataNG();
	}

	/**
	 * Restores purchases from the preference key as a JSON array of objects with keys k (sku), v
	 * (token), p (purchase time) and e (expiry). A single malformed entry is logged and skipped,
	 * while the others are still loaded.
	 */
	private void loadDataNG()
	{
		ArrayList<PurchaseInfo> newh = null;

		String strNGData = aContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).getString(PROP_DATA_NG, null);
		if (null != strNGData) {
			try {
				JSONArray jNGData = new JSONArray(strNGData);

				newh = new ArrayList<PurchaseInfo>();

				for (int i = 0; i < jNGData.length(); i++) {
					JSONObject jObj = jNGData.optJSONObject(i);
					try {
						if (jObj != null) {
							String k = jObj.getString("k");
							String v = jObj.getString("v");
							int p = jObj.getInt("p");
							int e = jObj.getInt("e");

							newh.add(new PurchaseInfo(k, v, p, e));
						}
					} catch (Throwable t) {
						Log.e(this, "Error loading json object from payment data!", t);
					}
				}

			} catch (JSONException je) {
				// The stored value is not a JSON array at all, so it is removed and the list
				// starts out empty.
				aContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().remove(PROP_DATA_NG).apply();
				Log.e(this, je);
				newh = new ArrayList<PurchaseInfo>();
			}
		}

		if (null == newh) {
			newh = new ArrayList<PurchaseInfo>();
		}

		// Listeners are told only when the loaded list differs from the current one.
		if (!newh.equals(aPurchasedNG)) {
			aPurchasedNG = newh;
			fireOnPurchasesUpdated();
		}
	}

	/**
	 * Mirrors loadDataNG. An empty list removes the key rather than storing "[]".
	 */
	private void saveDataNG()
	{
		if (aPurchasedNG.size() == 0) {
			aContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().remove(PROP_DATA_NG).apply();
			return;
		}

		JSONArray h = new JSONArray();
		for (PurchaseInfo i:aPurchasedNG) {
			try {
				JSONObject o = new JSONObject();
				o.put("k", i.sku);
				o.put("v", i.token);
				o.put("p", i.purchaseTime);
				o.put("e", i.expireTime);
				h.put(o);
			} catch (JSONException e) {
				Log.e(this, "Error writing payment data to json object!");
				e.printStackTrace();
			}
		}

		// If every entry failed to serialize, the previously stored value is left as it was.
		if (h.length() > 0) {
			aContext.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit().putString(PROP_DATA_NG, h.toString()).apply();
		}
	}

	public synchronized void bind()
	{
		// Only the first outstanding bind actually binds; later calls just raise the count.
		if (aBindingCount++ == 0) {
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			intent.setPackage("com.android.vending");

			String error = "Billing Service konnte nicht verbunden werden";

			final List<ResolveInfo> services = aContext.getPackageManager().queryIntentServices(intent, 0);
			// Fails when no billing service exists in the Play Store package or when bindService
			// refuses. The count is restored so that a later bind tries again, and listeners get
			// the failure text.
			if (services == null || services.isEmpty() || !aContext.bindService(intent, aServiceConnection, Context.BIND_AUTO_CREATE)) {
				aBindingCount--;
				fireOnFetchingPurchasesFailed(error);
			}
		}
	}

	public synchronized void unbind()
	{
		// Extra unbind calls at count zero are ignored; the real unbind happens only when the
		// count drops from 1 to 0.
		if (aBindingCount > 0 && --aBindingCount == 0) {
			aContext.unbindService(aServiceConnection);
		}
	}


	/**
	 * In-app billing must be supported or setup stops; subscription support is optional. On any
	 * failure listeners are notified and the handlers stay null, so later requests are dropped.
	 */
	private synchronized void onServiceConnected(IBinder inService)
	{
		Log.d(this, ".onServiceConnected(...)");

		aService = IInAppBillingService.Stub.asInterface(inService);

		String error = "Billing Service konnte nicht verbunden werden";

		try {
			if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_IN_APP_PRODUCT) != BILLING_RESPONSE_RESULT_OK) {
				aSubscriptionsSupported = false;
				fireOnFetchingPurchasesFailed(error);
				return;
			}

			if (aService.isBillingSupported(API_VERSION, aContext.getPackageName(), ITEM_TYPE_SUBSCRIPTION) == BILLING_RESPONSE_RESULT_OK) {
				aSubscriptionsSupported = true;
			}
		} catch (RemoteException e) {
			aSubscriptionsSupported = false;
			fireOnFetchingPurchasesFailed(error);
			return;
		}

		// The handlers must exist before the first fetch is sent, because sendToBackground
		// discards messages while aBackgroundHandler is null.
		aForegroundHandler = new ForegroundHandler(this);
		aBackgroundHandler = new BackgroundHandler(this, aLooper);
		aServiceIsSetUp = true;

		sendToBackground(MSG_GET_PURCHASES, null);
	}

	/**
	 * Pending requests and results are discarded with the handlers, so listeners waiting on them
	 * get no callback.
	 */
	private synchronized void onServiceDisconnected()
	{
		Log.d(this, ".onServiceDisconnected(...)");

		if (aForegroundHandler != null) {
			aForegroundHandler.removeCallbacksAndMessages(null);
			aForegroundHandler = null;
		}

		if (aBackgroundHandler != null) {
			aBackgroundHandler.removeCallbacksAndMessages(null);
			aBackgroundHandler = null;
		}

		aService = null;
		aServiceIsSetUp = false;
	}

	public boolean isReady()
	{
		return aService != null && aServiceIsSetUp;
	}

	/**
	 * Returns false and drops the message when no handler exists. The background methods ignore
	 * that return value.
	 */
	private synchronized boolean sendToForeground(int inWhat, Object inData)
	{
		if (aForegroundHandler != null) {
			Message m = Message.obtain();
			m.what = inWhat;
			m.obj = inData;
			return aForegroundHandler.sendMessage(m);
		} else {
			return false;
		}
	}

	private synchronized boolean sendToBackground(int inWhat, Object inData)
	{
		if (aBackgroundHandler != null) {
			Message m = Message.obtain();
			m.what = inWhat;
			m.obj = inData;
			return aBackgroundHandler.sendMessage(m);
		} else {
			return false;
		}
	}

	/**
	 * Runs on the background looper. It queries subscriptions and then in-app products, paging
	 * each through continuation tokens. Any error aborts the whole fetch, and nothing partial is
	 * delivered.
	 */
	private void handleGetPurchases(Message inMsg)
	{
		Log.d(this, ".handleGetPurchases(...)");

		// A local copy is taken, so a disconnect that clears the field cannot change the service
		// used mid-loop.
		final IInAppBillingService service = aService;

		if (null == service) {
			sendToForeground(MSG_GET_PURCHASES_FAILURE, null);
			return;
		}

		PurchasesData data = new PurchasesData();
		final String pkg = aContext.getPackageName();

		Signature signature = null;

		ArrayList<PurchaseInfo> outPurchasedNG = new ArrayList<PurchaseInfo>();

		for (int i = 0; i < 2; i++) {
			final String type = i == 0? ITEM_TYPE_SUBSCRIPTION : ITEM_TYPE_IN_APP_PRODUCT;

			String startToken = null;
			String error = "Fehler beim Abrufen der gekauften Produkte";

			do {
				Bundle b;
				try {
					b = service.getPurchases(API_VERSION, pkg, type, startToken);
				} catch (Throwable t) {
					Log.e(this, t);
					data.outMessage = error;
					sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
					return;
				}

				int code = getResponseCodeFromBundle(b);
				if (code != BILLING_RESPONSE_RESULT_OK) {
					data.outMessage = error;
					sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
					return;
				}

				// If any of the three parallel lists is missing, the result is treated as a
				// failure of the entire fetch.
				if (!b.containsKey(RESPONSE_INAPP_PURCHASE_ITEM_LIST) || !b.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) || !b.containsKey(RESPONSE_INAPP_DATA_SIGNATURE_LIST)) {
					data.outMessage = error;
					sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
					return;
				}

				try {
					ArrayList<String> skus = b.getStringArrayList(RESPONSE_INAPP_PURCHASE_ITEM_LIST);
					ArrayList<String> data_ = b.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> signatures = b.getStringArrayList(RESPONSE_INAPP_DATA_SIGNATURE_LIST);

					for (int k = 0, len = data_.size(); k < len; k++) {
						String sku = skus.get(k);
						String purchaseData = data_.get(k);
						String dataSignature = signatures.get(k);

						if (signature == null) {
							signature = Signature.getInstance("SHA1withRSA");
						}

						// initVerify resets the shared Signature instance, so one object can
						// verify each item in turn.
						signature.initVerify(aKey);
						signature.update(purchaseData.getBytes());

						// One bad signature fails the whole fetch rather than just skipping that
						// item.
						if (!signature.verify(Base64.decode(dataSignature, Base64.DEFAULT))) {
							data.outMessage = error;
							sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
							return;
						}

						// JSON daten lesen
						JSONObject json = new JSONObject(purchaseData);
						// Subscriptions are accepted whatever their state; in-app items are
						// accepted only with purchaseState 0.
						if (i == 0 || JSONUtils.toInt(json, INAPP_PURCHASE_DATA_STATE) == 0) {
							final String token = json.getString(INAPP_PURCHASE_DATA_PURCHASE_TOKEN);
							final long pt = json.getLong(INAPP_PURCHASE_DATA_PURCHASE_TIME);

							try {
								// Milliseconds become seconds, for example 1,500,000,000,123 ms
								// becomes 1,500,000,000 s. Skus that PurchaseInfo rejects are
								// simply left out.
								outPurchasedNG.add(new PurchaseInfo(sku, token, (int)(pt / 1000)));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Throwable t) {
					Log.e(this, t);
					data.outMessage = error;
					sendToForeground(MSG_GET_PURCHASES_FAILURE, data);
					return;
				}

				// A null token means the last page of this item type has been read.
				startToken = b.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);

			} while (startToken != null);
		}

		data.outPurchasedNG = outPurchasedNG;
		sendToForeground(MSG_GET_PURCHASES_SUCCESS, data);
	}

	/**
	 * Runs on the main thread. A changed list is stored and announced. An unchanged list is still
	 * announced once, on the first successful fetch. A coupon refresh follows in both cases.
	 */
	private void handleGetPurchasesSuccess(Message inMsg)
	{
		Log.d(this, ".handleGetPurchasesSuccess(...)");

		PurchasesData data = (PurchasesData)inMsg.obj;

		if (!aPurchasedNG.equals(data.outPurchasedNG))
		{
			aPurchasedNG = data.outPurchasedNG;
			saveDataNG();
			aPurchasesPulledOnce = true;
			fireOnPurchasesUpdated();
		} else
		if (!aPurchasesPulledOnce)
		{
			aPurchasesPulledOnce = true;
			fireOnPurchasesUpdated();
		}

		getCrossDeviceCoupons(null);
	}

	/**
	 * The pulled flag is set even on failure, so hasPurchasesPulledOnce stops reporting a pending
	 * first fetch.
	 */
	private void handleGetPurchasesFailure(Message inMsg)
	{
		Log.d(this, ".handleGetPurchasesFailure(...)");

		aPurchasesPulledOnce = true;
		fireOnFetchingPurchasesFailed(inMsg.obj == null ? null : ((PurchasesData)inMsg.obj).outMessage);
	}

	/**
	 * Null throws, and a listener already present returns false. New listeners take the first null
	 * slot or extend the array by one; for example, [B,C,null] plus D becomes [B,C,D].
	 */
	public boolean addPaymentContextListener(IPaymentContextListener inPaymentContextListener)
	{
		if (null == inPaymentContextListener) {
			throw new NullPointerException("listener == null");
		}

		if (null == aPaymentContextListeners) {
			aPaymentContextListeners = new IPaymentContextListener[1];
			aPaymentContextListeners[0] = inPaymentContextListener;
			return true;
		}

		for (int i = 0; i < aPaymentContextListeners.length; i++) {

			if (aPaymentContextListeners[i] == inPaymentContextListener) {
				return false;
			}

			if (aPaymentContextListeners[i] == null) {
				aPaymentContextListeners[i] = inPaymentContextListener;
				return true;
			}
		}

		IPaymentContextListener[] tmp = new IPaymentContextListener[aPaymentContextListeners.length + 1];
		System.arraycopy(aPaymentContextListeners, 0, tmp, 0, aPaymentContextListeners.length);
		tmp[aPaymentContextListeners.length] = inPaymentContextListener;
		aPaymentContextListeners = tmp;

		return true;
	}

	/**
	 * Removal shifts later entries left and nulls the tail slot; for example, [A,B,C] minus A
	 * becomes [B,C,null].
	 */
	public boolean removePaymentContextListener(IPaymentContextListener inPaymentContextListener)
	{
		if (null == inPaymentContextListener) {
			throw new NullPointerException("listener == null");
		}

		if (null == aPaymentContextListeners) {
			return false;
		}

		for (int i = 0; i < aPaymentContextListeners.length; i++) {

			if (aPaymentContextListeners[i] == inPaymentContextListener) {
				final int ip1 = i + 1;

				if (ip1 == aPaymentContextListeners.length) {
					aPaymentContextListeners[i] = null;
				} else {
					System.arraycopy(aPaymentContextListeners, ip1, aPaymentContextListeners, i, aPaymentContextListeners.length - i - 1);
					aPaymentContextListeners[aPaymentContextListeners.length - 1] = null;
				}

				return true;
			}
		}

		return false;
	}

	private void fireOnPurchasesUpdated()
	{
		if (null == aPaymentContextListeners || aPaymentContextListeners[0] == null) {
			return;
		}

		// The fire methods iterate over a copy, so a listener may add or remove listeners during
		// its callback.
		IPaymentContextListener[] listeners = aPaymentContextListeners.clone();
		for (int i = 0; i < listeners.length && listeners[i] != null; i++) {
			listeners[i].onPurchasesUpdated(this);
		}
	}

	private void fireOnFetchingPurchasesFailed(String inError)
	{
		if (null == aPaymentContextListeners || aPaymentContextListeners[0] == null) {
			return;
		}

		IPaymentContextListener[] listeners = aPaymentContextListeners.clone();
		for (int i = 0; i < listeners.length && listeners[i] != null; i++) {
			listeners[i].onFetchingPurchasesFailed(this, inError);
		}
	}

	/**
	 * Returns false when subscriptions are unsupported or when the service is not set up. The
	 * intent then reaches the listener on the main thread.
	 */
	public boolean getBuySubscriptionIntent(String inSku, OnBuyIntentListener inListener)
	{
		Log.d(this, ".getBuySubscriptionIntent(" + inSku + ", ...)");

		if (!aSubscriptionsSupported) {
			return false;
		}

		BuyIntentData data = new BuyIntentData();
		data.inSku = inSku;
		data.inListener = inListener;

		return sendToBackground(MSG_GET_BUY_INTENT, data);
	}

	public boolean getBuyInAppProductIntent(String inSku, OnBuyIntentListener inListener)
	{
		Log.d(this, ".getBuyInAppProductIntent(" + inSku + ", ...)");

		BuyIntentData data = new BuyIntentData();
		data.inSku = inSku;
		data.inListener = inListener;

		return sendToBackground(MSG_GET_BUY_INTENT, data);
	}


	private void handleBuyIntent(Message inMsg)
	{
		Log.d(this, ".handleBuyIntent(...)");

		BuyIntentData data = (BuyIntentData)inMsg.obj;

		Bundle b;
		try {
			b = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), data.inSku, data.inSku, null);
		} catch (Throwable t) {
			Log.e(this, t);
			data.outMessage = "Fehler beim Abrufen der Produktinformationen";
			sendToForeground(MSG_GET_BUY_INTENT_FAILURE, data);
			return;
		}

		int code = getResponseCodeFromBundle(b);
		if (code != BILLING_RESPONSE_RESULT_OK) {
			data.outMessage = "Fehler beim Abrufen der Produktinformationen";
			sendToForeground(MSG_GET_BUY_INTENT_FAILURE, data);
			return;
		}

		// The PendingIntent is handed to the listener as it is, and it is null if the bundle lacks
		// it.
		data.outIntent = b.getParcelable(RESPONSE_BUY_INTENT);
		sendToForeground(MSG_GET_BUY_INTENT_SUCCESS, data);
	}

	private void handleBuyIntentSuccess(Message inMsg)
	{
		Log.d(this, ".handleBuyIntentSuccess(...)");

		BuyIntentData data = (BuyIntentData)inMsg.obj;
		if (null != data.inListener) {
			data.inListener.onBuyIntentReceived(data.inSku, data.outIntent);
		}
	}

	private void handleBuyIntentFailure(Message inMsg)
	{
		Log.d(this, ".handleBuyIntentFailure(...)");

		BuyIntentData data = (BuyIntentData)inMsg.obj;
		if (null != data.inListener) {
			data.inListener.onBuyIntentFailed(data.inSku, data.outMessage);
		}
	}

	public boolean startPurchaseSubscription(Activity inActivity, String inSku, int inRequestId, OnPurchaseFinishedListener inListener, String inDeveloperPayload)
	{
		return startPurchase(inActivity, inSku, "subs", inRequestId, inListener, inDeveloperPayload);
	}

	public boolean startPurchaseInAppProduct(Activity inActivity, String inSku, int inRequestId, OnPurchaseFinishedListener inListener, String inDeveloperPayload)
	{
		return startPurchase(inActivity, inSku, "inapp", inRequestId, inListener, inDeveloperPayload);
	}

	/**
	 * The billing call runs synchronously on the caller's thread. ITEM_ALREADY_OWNED gets its own
	 * callback, and other non-OK codes are mapped to text by getResponseDesc. The listener may be
	 * null.
	 */
	private boolean startPurchase(Activity inActivity, String inSku, String inItemType, int inRequestId, OnPurchaseFinishedListener inListener, String inDeveloperPayload)
	{
		if (!aServiceIsSetUp) {
			if (inListener != null) {
				inListener.onPurchaseFailed("Bezahlservice läuft momentan nicht.");
			}

			return false;
		}

		if (ITEM_TYPE_SUBSCRIPTION.equals(inItemType) && !aSubscriptionsSupported) {
			if (inListener != null) {
				inListener.onPurchaseFailed("Abonnements sind momentan nicht verfügbar");
			}

			return false;
		}

		Log.d(this, ".startPurchase(...) - " + inItemType + ": " + inSku);

		Bundle b;
		try {
			b = aService.getBuyIntent(API_VERSION, aContext.getPackageName(), inSku, inItemType, inDeveloperPayload);
			int code = getResponseCodeFromBundle(b);
			if (code != BILLING_RESPONSE_RESULT_OK) {
				if (inListener != null) {
					if (code == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
						inListener.onPurchaseAlreadyOwned();
					} else {
						inListener.onPurchaseFailed(getResponseDesc(code));
					}
				}

				return false;
			}

			PendingIntent pendingIntent = b.getParcelable(RESPONSE_BUY_INTENT);

			// Starts the Play purchase screen. Its outcome comes back to inActivity under
			// inRequestId, and handlePurchaseActivityResult takes the result code and data of that
			// result.
			inActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), inRequestId, new Intent(), 0, 0, 0);

			return true;
		} catch (Throwable t) {
			Log.e(this, t);
			if (inListener != null) {
				inListener.onPurchaseFailed("Kaufvorgang konnte nicht gestartet werden");
			}

			return false;
		}
	}

	public void handlePurchaseActivityResult(int inResultCode, Intent inData, OnPurchaseFinishedListener inListener)
	{
		if (!aServiceIsSetUp) {
			if (inListener != null) {
				inListener.onPurchaseFailed("Bezahlservice läuft momentan nicht.");
			}

			return;
		}

		if (inData == null) {
			if (inListener != null) {
				inListener.onPurchaseFailed("Keine Daten erhalten.");
			}

			return;
		}

		int responseCode = getResponseCodeFromIntent(inData);
		String purchaseData = inData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = inData.getStringExtra(RESPONSE_INAPP_DATA_SIGNATURE);

		// RESULT_OK with response code 0 is a purchase to verify; RESULT_OK with another code is a
		// billing error; RESULT_CANCELED is an abort. Any other result code triggers no callback.
		if (inResultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {

				if (inListener != null) {
					inListener.onPurchaseFailed("Unerwartete Daten erhalten.");
				}

				return;
			}

			{
				final String sku;
				final String orderId;
				final String purchaseToken;
				final String developerPayload;
				final long purchaseTime;

				try {
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initVerify(aKey);
					signature.update(purchaseData.getBytes());

					if (!signature.verify(Base64.decode(dataSignature, Base64.DEFAULT))) {
						if (inListener != null) {
							inListener.onPurchaseFailed("Unerwartete Daten erhalten.");
						}

						return;
					}

					JSONObject json = new JSONObject(purchaseData);
					// Any state other than 0 is rejected, even when the signature is valid.
					if (JSONUtils.toInt(json, INAPP_PURCHASE_DATA_STATE) != 0) {
						if (inListener != null) {
							inListener.onPurchaseFailed("Unerwartete Daten erhalten.");
						}

						return;
					}

					sku = json.getString(INAPP_PURCHASE_DATA_PRODUCT_ID);
					orderId = JSONUtils.optString(json, INAPP_PURCHASE_DATA_ORDER_ID);
					purchaseToken = json.getString(INAPP_PURCHASE_DATA_PURCHASE_TOKEN);
					// optString yields an empty string when the payload field is absent.
					developerPayload = json.optString(INAPP_PURCHASE_DATA_DEVELOPER_PAYLOAD);
					purchaseTime = json.getLong(INAPP_PURCHASE_DATA_PURCHASE_TIME);

				} catch (Throwable t) {
					Log.e(this, t);
					if (inListener != null) {
						inListener.onPurchaseFailed("Unerwartete Daten erhalten.");
					}

					return;
				}

				// The purchase is added locally without waiting for a new fetch. If its sku is
				// rejected by PurchaseInfo, nothing is stored, yet the listener is still told the
				// purchase finished.
				addPurchasedNG(sku, purchaseToken, (int)(purchaseTime / 1000));

				if (null != inListener) {
					inListener.onPurchaseFinished(developerPayload, orderId, purchaseToken);
				}

				AbstractApplication.trackPurchaseFinished(aContext, sku);

				// The coupon refresh is passed the purchase listener, so the caller also gets the
				// coupon callback.
				getCrossDeviceCoupons(inListener);
			}

		} else if (inResultCode == Activity.RESULT_OK) {
			if (inListener != null) {
				inListener.onPurchaseFailed(getResponseDesc(responseCode));
			}

		} else if (inResultCode == Activity.RESULT_CANCELED) {
			if (inListener != null) {
				inListener.onPurchaseAborted();
			}
		}
	}

	public boolean isPurchased(String inSku)
	{
		// A null or empty sku is reported as not purchased.
		return inSku != null && inSku.length() > 0 && hasPurchased(inSku);
	}

	private boolean hasPurchased(String inSku)
	{
		if (aPurchasedNG != null && aPurchasedNG.size() > 0) {
			for (PurchaseInfo i:aPurchasedNG) {
				if (i.sku.equals(inSku)) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * Returns the expiry in seconds of the first entry with this sku, or 0 when none matches.
	 */
	public int getExpireTime(String inSku)
	{
		if (inSku.length() > 0) {
			if (aPurchasedNG != null && aPurchasedNG.size() > 0) {
				for (PurchaseInfo i:aPurchasedNG) {
					if (i.sku.equals(inSku)) {
						return i.expireTime;
					}
				}

			}
		}

		return 0;
	}

	/**
	 * The new entry is appended without checking for duplicates, then saved and announced.
	 */
	private void addPurchasedNG(String inSku, String inToken, int inPurchaseTime)
	{
		PurchaseInfo i = null;
		try {
			i = new PurchaseInfo(inSku, inToken, inPurchaseTime);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (i != null) {
			aPurchasedNG.add(i);
			saveDataNG();
			fireOnPurchasesUpdated();
		}
	}

	private static int getResponseCodeFromBundle(Bundle inBundle)
	{
		// A missing code counts as 0 (OK). A value that is not a Number throws RuntimeException.
		Object rc = inBundle.get(RESPONSE_CODE);

		if (rc == null) {
			return 0;
		} else if (rc instanceof Number) {
			return ((Number) rc).intValue();
		} else {
			throw new RuntimeException("unexpected type for response code (" + rc.getClass().getName() + ")");
		}
	}

	private static int getResponseCodeFromIntent(Intent inIntent)
	{
		// An intent without the extra is treated as OK as well.
		if (!inIntent.hasExtra(RESPONSE_CODE)) {
			return 0;
		}

		return getResponseCodeFromBundle(inIntent.getExtras());
	}

	private static String getResponseDesc(int code)
	{
		String[] iab_msgs = BILLING_RESPONSE_RESULT_MESSAGES;
		if (code < 0 || code >= iab_msgs.length) {
			return "Unbekannter Fehler (" + code + ")";
		}

		return iab_msgs[code];
	}


	/**
	 * Returns a snapshot of the skus in list order, with duplicates kept, that callers cannot
	 * modify.
	 */
	public Collection<String> getPurchased()
	{
		if (aPurchasedNG.size() == 0) {
			return Collections.emptyList();
		}

		String[] purchased = new String[aPurchasedNG.size()];
		int i = 0;
		for (PurchaseInfo info:aPurchasedNG) {
			purchased[i++] = info.sku;
		}

		return Collections.unmodifiableCollection(Arrays.asList(purchased));
	}

	public boolean hasPurchasesPulledOnce()
	{
		// Also true while nothing is bound, so callers do not wait for a fetch that will not be
		// made.
		return aPurchasesPulledOnce || aBindingCount == 0;
	}


	/**
	 * Only the first stored purchase is sent. With no purchases, the coupon is cleared and the
	 * listener hears null at once on the calling thread. If no background handler exists, the
	 * request is dropped without any callback.
	 */
	public void getCrossDeviceCoupons(OnPurchaseFinishedListener inListener)
	{
		if (aPurchasedNG.size() > 0) {
			CrossDeviceCouponData data = new CrossDeviceCouponData();
			data.inListener = inListener;
			data.inToken = aPurchasedNG.get(0).token;
			data.inExpireTime = aPurchasedNG.get(0).expireTime;

			sendToBackground(MSG_GET_CROSS_DEVICE_COUPON, data);
		} else {
			aCrossDeviceCoupon = null;

			if (inListener != null) {
				inListener.onCrossDeviceCouponFinished(null);
			}
		}
	}

	/**
	 * Runs on the background looper. The acquired HttpClient is always released in the finally
	 * block, even when the request throws.
	 */
	private void handleGetCrossDeviceCoupon(Message inMsg)
	{
		Log.d(this, ".handleGetCrossDeviceCoupon(...)");

		CrossDeviceCouponData data = (CrossDeviceCouponData)inMsg.obj;

		HttpClient cli = HttpClient.acquire(aContext);
		try {
			PaymentTaskCrossDeviceCoupon task = new PaymentTaskCrossDeviceCoupon();

			// request signature: MD5 over token and shared salt
			String sig = PaymentTaskCrossDeviceCoupon.getMD5Checksume(data.inToken + "<SIGNATURE_SALT>");

			// The payload has token, expireTime (seconds as a string) and sig; it is sent as the
			// single request parameter named data.
			JSONObject obj = new JSONObject(toMap("token", data.inToken, "expireTime", String.valueOf(data.inExpireTime), "sig", sig));

			HttpClient.execute(aContext, aUrlGetCrossDeviceCoupon, toMap("data", obj.toString()), task, cli, 10);

			// A missing coupon counts as failure too. The server's message is used when it is not
			// empty, and a default text otherwise.
			if (task.getState().isFailure() || task.getCoupon() == null) {
				data.outMessage = Helper.selectNotEmpty(task.getMessage(), "Es ist ein Fehler bei der Überprüfung aufgetreten");
				sendToForeground(MSG_GET_CROSS_DEVICE_COUPON_FAILURE, data);
			} else {
				data.outCoupon = task.getCoupon();
				// The coupon's expiry is taken from the purchase's expiry.
				data.outCoupon.setExpireTime(data.inExpireTime);
				sendToForeground(MSG_GET_CROSS_DEVICE_COUPON_SUCCESS, data);
			}

		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Stores the coupon, tells the per-request listener if there is one, and then notifies every
	 * registered listener.
	 */
	private void handleGetCrossDeviceCouponSuccess(Message inMsg)
	{
		Log.d(this, ".handleGetCrossDeviceCouponSuccess(...)");

		CrossDeviceCouponData data = (CrossDeviceCouponData)inMsg.obj;
		if (data.outCoupon != null) {
			aCrossDeviceCoupon = data.outCoupon;
		} else {
			aCrossDeviceCoupon = null;
		}

		if (data.inListener != null) {
			data.inListener.onCrossDeviceCouponFinished(aCrossDeviceCoupon);
		}

		fireOnPurchasesUpdated();
	}

	private void handleGetCrossDeviceCouponFailure(Message inMsg)
	{
		Log.d(this, ".handleGetCrossDeviceCouponFailed(...)");

		// Only the per-request listener is told, with a fixed text; aCrossDeviceCoupon keeps its
		// previous value.
		CrossDeviceCouponData data = (CrossDeviceCouponData)inMsg.obj;
		if (data.inListener != null) {
			data.inListener.onCrossDeviceCouponFailed("Es ist ein Fehler bei der Überprüfung aufgetreten");
		}
	}

	/**
	 * convert key-value args to map<String, String>
	 * @param inKeyValue
	 * @return map or null on an odd number of arguments
	 */
	public static Map<String, String> toMap(String ... inKeyValue)
	{
		if (inKeyValue.length % 2 != 0) {
			return null;
		}

		// With duplicate keys the later value wins; for example, toMap("a","1","a","2") gives
		// {a=2}.
		HashMap<String, String> r = new HashMap<String, String>();
		for (int i = 0; i < inKeyValue.length; i+=2) {
			r.put(inKeyValue[i], inKeyValue[i + 1]);
		}

		return r;
	}

	/**
	 * Forwards binder events to the owning PaymentContext. The disconnect runs under the same
	 * monitor as its synchronized methods.
	 */
	private static class ServiceConnection implements android.content.ServiceConnection
	{
		private PaymentContext aContext;

		private ServiceConnection(PaymentContext inContext)
		{
			super();

			aContext = inContext;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			aContext.onServiceConnected(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (aContext) {
				aContext.aService = null;
				aContext.onServiceDisconnected();
			}
		}
	}

	/**
	 * Bound to the application's main looper, so result handlers and listener callbacks run on the
	 * UI thread. Unknown codes are ignored.
	 */
	private static class ForegroundHandler extends Handler
	{
		private PaymentContext aContext;

		private ForegroundHandler(PaymentContext inContext)
		{
			super(inContext.aContext.getMainLooper());

			aContext = inContext;
		}

		@Override
		public void handleMessage(Message inMsg)
		{
			switch (inMsg.what) {
				case MSG_GET_PURCHASES_SUCCESS:
					aContext.handleGetPurchasesSuccess(inMsg);
					break;

				case MSG_GET_PURCHASES_FAILURE:
					aContext.handleGetPurchasesFailure(inMsg);
					break;

				case MSG_GET_BUY_INTENT_SUCCESS:
					aContext.handleBuyIntentSuccess(inMsg);
					break;

				case MSG_GET_BUY_INTENT_FAILURE:
					aContext.handleBuyIntentFailure(inMsg);
					break;

				case MSG_GET_CROSS_DEVICE_COUPON_SUCCESS:
					aContext.handleGetCrossDeviceCouponSuccess(inMsg);
					break;

				case MSG_GET_CROSS_DEVICE_COUPON_FAILURE:
					aContext.handleGetCrossDeviceCouponFailure(inMsg);
					break;
			}
		}
	}

	/**
	 * Runs billing and HTTP requests on the constructor's looper; unknown codes are ignored.
	 */
	private static class BackgroundHandler extends Handler
	{
		private PaymentContext aContext;

		private BackgroundHandler(PaymentContext inContext, Looper inLooper)
		{
			super(inLooper);

			aContext = inContext;
		}

		@Override
		public void handleMessage(Message inMsg)
		{
			switch (inMsg.what)
			{
				case MSG_GET_PURCHASES:
					aContext.handleGetPurchases(inMsg);
					break;

				case MSG_GET_BUY_INTENT:
					aContext.handleBuyIntent(inMsg);
					break;

				case MSG_GET_CROSS_DEVICE_COUPON:
					aContext.handleGetCrossDeviceCoupon(inMsg);
					break;
			}
		}
	}

	/**
	 * Returns the last coupon fetched, or null when there are no purchases or no coupon has
	 * arrived yet.
	 */
	public final CrossDeviceCoupon getCrossDeviceCoupon()
	{
		return aCrossDeviceCoupon;
	}

}
