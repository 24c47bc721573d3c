package de.evlator.gong.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;
import de.evlator.net.http.HttpClient;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The app's one door to the store: it owns the {@link PaymentContext} built from the app's
 * {@link PaymentSettings}, passes purchases and their outcomes between the store and the screens
 * ({@link IPurchaseActionListener}s) and redeems cross-device coupons.
 * <p>
 * Without a valid store key no PaymentContext exists: nothing counts as purchased and every
 * purchase attempt fails. Purchases count only as the PaymentContext reports them, i.e. signed by
 * the store's key.
 */
public final class PaymentVault implements PaymentContext.IPaymentContextListener {

	public static final PaymentVault INSTANCE = new PaymentVault();

	/**
	 * The request code the store's purchase screen answers under; see {@link #handleActivityResult}.
	 */
	public static final int REQUEST_CODE_PURCHASE = 0x5056;

	static final String ERROR_NOT_RUNNING = "Bezahlservice läuft momentan nicht.";

	static final String ERROR_UNKNOWN_PRODUCT = "Dieses Produkt wird nicht angeboten.";

	static final String ERROR_COUPON = "Es ist ein Fehler bei der Überprüfung aufgetreten";

	private static final String TAG = "PaymentVault";

	private final CopyOnWriteArrayList<IPurchaseActionListener> aListeners = new CopyOnWriteArrayList<>();

	private Context aAppContext;
	private PaymentSettings aSettings;
	private PaymentContext aPaymentContext;
	private Handler aMainHandler;
	private Handler aBackgroundHandler;
	private boolean aQueryDone;
	private PendingPurchase aPendingPurchase;
	private CrossDeviceCoupon aRedeemedCoupon;

	private PaymentVault() {
	}

	/**
	 * Sets up the store connection once per process. A store key that is not a valid public key
	 * leaves the app without store payment, so nothing counts as purchased.
	 */
	public static synchronized void onAppInit(final Context pContext, final PaymentSettings pSettings) {
		final PaymentVault vault = INSTANCE;
		if (vault.aSettings != null) return;

		vault.aAppContext = pContext.getApplicationContext();
		vault.aSettings = pSettings;
		vault.aMainHandler = new Handler(Looper.getMainLooper());
		final HandlerThread thread = new HandlerThread("payment");
		thread.start();
		vault.aBackgroundHandler = new Handler(thread.getLooper());

		if (!pSettings.isFeatureSubscriptionEnabled()) return;

		final PaymentContext paymentContext;
		try {
			paymentContext = new PaymentContext(vault.aAppContext, pSettings.getPaymentData(), thread.getLooper(), pSettings.getCrossDeviceCouponUrl());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "no valid store key, store payment is off", e);
			return;
		}
		vault.aPaymentContext = paymentContext;
		paymentContext.addPaymentContextListener(vault);
		paymentContext.bind();
	}

	public static void addPurchaseActionListener(final IPurchaseActionListener pListener) {
		if (pListener != null) INSTANCE.aListeners.addIfAbsent(pListener);
	}

	public static void removePurchaseActionListener(final IPurchaseActionListener pListener) {
		INSTANCE.aListeners.remove(pListener);
	}

	public static boolean isPurchased(final String pSku) {
		final PaymentContext paymentContext = INSTANCE.aPaymentContext;
		return paymentContext != null && paymentContext.isPurchased(pSku);
	}

	/**
	 * The coupon redeemed on this device, else the one the store purchase of this device yields.
	 */
	public static CrossDeviceCoupon getCrossDeviceCoupon() {
		final CrossDeviceCoupon redeemed = INSTANCE.aRedeemedCoupon;
		if (redeemed != null) return redeemed;
		final PaymentContext paymentContext = INSTANCE.aPaymentContext;
		return paymentContext == null ? null : paymentContext.getCrossDeviceCoupon();
	}

	/**
	 * Opens the store's purchase screen for a subscription the app sells. Any failure to get there
	 * is reported to the listener (and the registered listeners) as onPurchaseFailed.
	 *
	 * @return true when the store's purchase screen was started
	 */
	public static boolean startPurchaseSubscription(final Activity pActivity, final String pSku, final String pDeveloperPayload, final IPurchaseActionListener pListener) {
		final PaymentVault vault = INSTANCE;
		final PendingPurchase purchase = vault.new PendingPurchase(pSku, pListener);

		if (vault.aPaymentContext == null) {
			purchase.onPurchaseFailed(ERROR_NOT_RUNNING);
			return false;
		}
		if (vault.aSettings.getSubscription(pSku) == null) {
			purchase.onPurchaseFailed(ERROR_UNKNOWN_PRODUCT);
			return false;
		}

		vault.aPendingPurchase = purchase;
		final boolean started = vault.aPaymentContext.startPurchaseSubscription(pActivity, pSku, REQUEST_CODE_PURCHASE, purchase, pDeveloperPayload);
		if (!started && vault.aPendingPurchase == purchase) vault.aPendingPurchase = null;
		return started;
	}

	/**
	 * Passes the store's answer to a purchase started here on to the PaymentContext, which checks
	 * its signature before counting it.
	 *
	 * @return false when the result is not for a purchase of this vault
	 */
	public static boolean handleActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
		final PaymentVault vault = INSTANCE;
		if (pRequestCode != REQUEST_CODE_PURCHASE || vault.aPendingPurchase == null || vault.aPaymentContext == null) return false;
		final PendingPurchase purchase = vault.aPendingPurchase;
		vault.aPendingPurchase = null;
		vault.aPaymentContext.handlePurchaseActivityResult(pResultCode, pData, purchase);
		return true;
	}

	/**
	 * Asks the coupon service again for the coupon of this device's store purchase.
	 */
	public static void refreshCrossDeviceToken(final PaymentContext.OnPurchaseFinishedListener pListener) {
		final PaymentContext paymentContext = INSTANCE.aPaymentContext;
		if (paymentContext != null) {
			paymentContext.getCrossDeviceCoupons(pListener);
		} else if (pListener != null) {
			pListener.onCrossDeviceCouponFinished(null);
		}
	}

	/**
	 * Sends a coupon code from another device to the coupon service, which decides whether it is
	 * valid. The code is signed with the MD5 of code and salt. An accepted coupon is the one
	 * {@link #getCrossDeviceCoupon()} returns from then on.
	 */
	public static void redeemCrossDeviceCoupon(final String pCoupon, final PaymentContext.OnPurchaseFinishedListener pListener) {
		final PaymentVault vault = INSTANCE;
		final String coupon = Helper.selectNotEmpty(pCoupon == null ? null : pCoupon.trim());
		if (vault.aSettings == null || vault.aSettings.getCrossDeviceCouponUrl() == null || coupon == null) {
			if (pListener != null) pListener.onCrossDeviceCouponFailed(ERROR_COUPON);
			return;
		}

		final String url = vault.aSettings.getCrossDeviceCouponUrl();
		final String salt = Helper.selectNotNull(vault.aSettings.getCrossDeviceCouponMD5Check(), "");
		vault.aBackgroundHandler.post(() -> {
			CrossDeviceCoupon result = null;
			String message = null;
			final HttpClient client = HttpClient.acquire(vault.aAppContext);
			try {
				final PaymentTaskCrossDeviceCoupon task = new PaymentTaskCrossDeviceCoupon();
				final JSONObject data = new JSONObject();
				data.put("coupon", coupon);
				data.put("sig", PaymentTaskCrossDeviceCoupon.getMD5Checksume(coupon + salt));
				HttpClient.execute(vault.aAppContext, url, PaymentContext.toMap("data", data.toString()), task, client, 10);
				if (task.getState().isFailure()) {
					message = Helper.selectNotEmpty(task.getMessage(), ERROR_COUPON);
				} else {
					result = task.getCoupon();
					if (result == null) message = Helper.selectNotEmpty(task.getMessage(), ERROR_COUPON);
				}
			} catch (Throwable t) {
				Log.e(TAG, t);
				message = ERROR_COUPON;
			} finally {
				HttpClient.release();
			}

			final CrossDeviceCoupon accepted = result;
			final String error = message;
			vault.aMainHandler.post(() -> {
				if (accepted != null) {
					vault.aRedeemedCoupon = accepted;
					if (pListener != null) pListener.onCrossDeviceCouponFinished(accepted);
					vault.dispatch(null, l -> l.onCrossDeviceCouponFinished(accepted));
				} else {
					if (pListener != null) pListener.onCrossDeviceCouponFailed(error);
					vault.dispatch(null, l -> l.onCrossDeviceCouponFailed(error));
				}
			});
		});
	}

	@Override
	public void onPurchasesUpdated(final PaymentContext pPaymentContext) {
		// The first update after the store has been asked ends the purchases query.
		if (!aQueryDone && pPaymentContext.hasPurchasesPulledOnce()) {
			aQueryDone = true;
			dispatch(null, IPurchaseActionListener::onQueryPurchasesDone);
		}
		dispatch(null, IPurchaseActionListener::onPurchasesUpdated);
	}

	@Override
	public void onFetchingPurchasesFailed(final PaymentContext pPaymentContext, final String pError) {
		Log.w(TAG, "fetching purchases failed: " + pError);
		aQueryDone = true;
		dispatch(null, IPurchaseActionListener::onQueryPurchasesDone);
	}

	private interface Call {
		void on(IPurchaseActionListener pListener);
	}

	/**
	 * Calls the registered listeners and the given one, each once.
	 */
	private void dispatch(final IPurchaseActionListener pListener, final Call pCall) {
		final Set<IPurchaseActionListener> listeners = new LinkedHashSet<>();
		if (pListener != null) listeners.add(pListener);
		listeners.addAll(aListeners);
		if (aSettings != null && aSettings.isDebugMode()) Log.d(TAG, "dispatch to " + listeners.size() + " listeners");
		for (final IPurchaseActionListener listener : listeners) {
			pCall.on(listener);
		}
	}

	/**
	 * One purchase attempt: turns the PaymentContext's answers into the listeners' callbacks.
	 */
	private final class PendingPurchase implements PaymentContext.OnPurchaseFinishedListener {

		private final String aSku;
		private final IPurchaseActionListener aListener;

		PendingPurchase(final String pSku, final IPurchaseActionListener pListener) {
			aSku = pSku;
			aListener = pListener;
		}

		@Override
		public void onPurchaseFinished(final String pDeveloperPayload, final String pOrderId, final String pPurchaseToken) {
			dispatch(aListener, l -> l.onPurchaseFinished(aSku, pDeveloperPayload, pOrderId, pPurchaseToken, null));
			dispatch(aListener, l -> l.onTrackPurchaseDone(aSku));
		}

		@Override
		public void onPurchaseAlreadyOwned() {
			dispatch(aListener, IPurchaseActionListener::onPurchaseAlreadyOwned);
		}

		@Override
		public void onPurchaseAborted() {
			dispatch(aListener, IPurchaseActionListener::onPurchaseAbort);
		}

		@Override
		public void onPurchaseFailed(final String pError) {
			dispatch(aListener, l -> l.onPurchaseFailed(pError));
		}

		@Override
		public void onCrossDeviceCouponFinished(final CrossDeviceCoupon pCoupon) {
			dispatch(aListener, l -> l.onCrossDeviceCouponFinished(pCoupon));
		}

		@Override
		public void onCrossDeviceCouponFailed(final String pErrorMessage) {
			dispatch(aListener, l -> l.onCrossDeviceCouponFailed(pErrorMessage));
		}
	}
}
