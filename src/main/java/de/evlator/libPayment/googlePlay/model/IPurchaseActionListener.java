package de.evlator.libPayment.googlePlay.model;

import de.evlator.gong.model.CrossDeviceCoupon;

/**
 * Outcomes of the store actions: purchases, the purchases query and cross-device coupons. Every
 * callback arrives on the main thread.
 */
public interface IPurchaseActionListener {

	void onPurchaseFinished(String sku, String developerPayload, String orderId, String token, Object purchaseData);

	/**
	 * After a finished purchase has been reported to tracking.
	 */
	void onTrackPurchaseDone(String sku);

	void onConsumeItemFinished();

	void onConsumeItemFailed(String errorMessage);

	void onPurchaseAbort();

	void onPurchaseFailed(String errorMessage);

	void onPurchaseAlreadyOwned();

	void onSkuDetailsUpdated();

	void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon);

	void onCrossDeviceCouponFailed(String errorMessage);

	/**
	 * The store has been asked for the owned purchases, with or without success.
	 */
	void onQueryPurchasesDone();

	void onPurchasesUpdated();
}
