/*
 * Redeems a cross-device coupon code behind a loading dialog. createIntent stores the code,
 * onRefresh sends it to the shared payment vault while no request is pending, and the vault
 * answers through one of the coupon callbacks, which close the dialog with a result code and
 * message through finishWith.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.PaymentVault;

/**
 * Non-cancelable progress dialog that redeems a cross-device coupon code at the payment service. It finishes
 * with RESULT_OK when the coupon was accepted, else RESULT_CANCELED; the message goes back under EXTRA_MESSAGE.
 */
public class CouponProgressActivity extends AbstractDialogActivity implements PaymentContext.OnPurchaseFinishedListener {

	public static final String EXTRA_MESSAGE = "couponMessage";

	private static final String EXTRA_COUPON = "coupon";

	/**
	 * Guards against a second redemption on repeated refreshes; either coupon callback clears it.
	 */
	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Gutschein wird gepr\u00fcft");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			PaymentVault.INSTANCE.redeemCrossDeviceCoupon(getIntent().getStringExtra(EXTRA_COUPON), this);
		}
	}

	@Override
	public void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon) {
		running = false;
		// A returned coupon means accepted: RESULT_OK with the success text; null means rejected:
		// RESULT_CANCELED with the invalid-coupon text.
		finishWith(coupon != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				coupon != null ? "Der Gutschein wurde eingel\u00f6st." : "Der Gutschein ist ung\u00fcltig.");
	}

	@Override
	public void onCrossDeviceCouponFailed(String errorMessage) {
		running = false;
		// Offline, the network-down dialog opens and this one stays without a result; running is
		// already false, so a later refresh sends the redemption again.
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			finishWith(Activity.RESULT_CANCELED, errorMessage);
		}
	}

	/**
	 * Only the coupon callbacks are acted on here; the purchase callbacks of the listener do
	 * nothing.
	 */
	@Override
	public void onPurchaseFinished(String developerPayload, String orderId, String purchaseToken) {
	}

	@Override
	public void onPurchaseAlreadyOwned() {
	}

	@Override
	public void onPurchaseAborted() {
	}

	@Override
	public void onPurchaseFailed(String error) {
	}

	private void finishWith(int resultCode, String message) {
		// The starting intent itself is returned, so the coupon extra travels back with the
		// message.
		final Intent intent = getIntent();
		if (message != null) {
			intent.putExtra(EXTRA_MESSAGE, message);
		}
		setResult(resultCode, intent);
		finish();
	}

	public static Intent createIntent(Context context, String coupon) {
		final Intent intent = new Intent(context, CouponProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_COUPON, coupon);
		return intent;
	}
}
