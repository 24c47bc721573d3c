package de.evlator.gong.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The billing path without a valid store key: nothing is purchased and buying fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentVaultTest {

	private static final String SKU = "premium_monthly";

	private Application app;
	private Activity activity;
	private RecordingListener listener;

	@Before
	public void resetVault() throws Exception {
		// The vault is a process-wide singleton that sets itself up once.
		for (String name : new String[]{"aSettings", "aPaymentContext", "aPendingPurchase", "aRedeemedCoupon"}) {
			set(PaymentVault.INSTANCE, name, null);
		}
		set(PaymentVault.INSTANCE, "aQueryDone", false);
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).create().get();
		listener = new RecordingListener();
		PaymentVault.addPurchaseActionListener(listener);
	}

	@Test
	public void withoutAValidStoreKeyNothingIsPurchasedAndBuyingFails() {
		// The app ships no store key: its key bytes are empty.
		PaymentVault.onAppInit(app, settings(new byte[0]));

		assertFalse(PaymentVault.isPurchased(SKU));
		assertFalse(PaymentVault.startPurchaseSubscription(activity, SKU, null, listener));
		assertEquals("failed:" + PaymentVault.ERROR_NOT_RUNNING + " ", listener.events.toString());
	}

	private static PaymentSettings settings(byte[] key) {
		List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new PaymentSettings.Subscription(SKU, 30));
		return new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions)
				.setCrossDeviceCouponUrl("http://127.0.0.1:9/coupon").setPaymentData(key).build();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static final class RecordingListener implements IPurchaseActionListener {

		final StringBuilder events = new StringBuilder();

		@Override
		public void onPurchaseFinished(String sku, String developerPayload, String orderId, String token, Object purchaseData) {
			events.append("finished:").append(sku).append(' ');
		}

		@Override
		public void onTrackPurchaseDone(String sku) {
		}

		@Override
		public void onConsumeItemFinished() {
		}

		@Override
		public void onConsumeItemFailed(String errorMessage) {
		}

		@Override
		public void onPurchaseAbort() {
			events.append("abort ");
		}

		@Override
		public void onPurchaseFailed(String errorMessage) {
			events.append("failed:").append(errorMessage).append(' ');
		}

		@Override
		public void onPurchaseAlreadyOwned() {
			events.append("owned ");
		}

		@Override
		public void onSkuDetailsUpdated() {
		}

		@Override
		public void onCrossDeviceCouponFinished(CrossDeviceCoupon coupon) {
		}

		@Override
		public void onCrossDeviceCouponFailed(String errorMessage) {
		}

		@Override
		public void onQueryPurchasesDone() {
			events.append("queried ");
		}

		@Override
		public void onPurchasesUpdated() {
			events.append("updated ");
		}
	}
}
