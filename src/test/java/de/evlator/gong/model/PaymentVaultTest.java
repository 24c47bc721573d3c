package de.evlator.gong.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The billing path: unpaid unless the store reports a purchase signed with the app's key.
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

	@Test
	public void theStoreStandInOwnsNothingAndRefusesPurchases() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// A binder that is not a local service implementation gets the stand-in's unpaid answers.
		installStore(new Binder());
		PaymentVault.onAppInit(app, settings(keys.getPublic().getEncoded()));
		settle();

		assertFalse(PaymentVault.isPurchased(SKU));
		assertTrue(listener.events.toString().startsWith("queried "));
		listener.events.setLength(0);

		assertFalse(PaymentVault.startPurchaseSubscription(activity, SKU, null, listener));
		assertEquals("failed:BILLING_UNAVAILABLE ", listener.events.toString());
	}

	@Test
	public void aPurchaseSignedWithTheAppsKeyMakesTheUserPremium() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		installStore(new PaidStore(keys));
		PaymentVault.onAppInit(app, settings(keys.getPublic().getEncoded()));
		settle();

		assertTrue(PaymentVault.isPurchased(SKU));
		assertFalse(PaymentVault.isPurchased("premium_yearly"));
		assertTrue(listener.events.toString().contains("updated "));
	}

	private static PaymentSettings settings(byte[] key) {
		List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new PaymentSettings.Subscription(SKU, 30));
		subscriptions.add(new PaymentSettings.Subscription("premium_yearly", 365));
		return new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions)
				.setCrossDeviceCouponUrl("http://127.0.0.1:9/coupon").setPaymentData(key).build();
	}

	private void installStore(IBinder binder) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = component.getPackageName();
		info.serviceInfo.name = component.getClassName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
	}

	/**
	 * Runs the connection, the purchases query on the vault's thread and its answer on the main
	 * thread.
	 */
	private static void settle() throws Exception {
		Field field = PaymentVault.class.getDeclaredField("aBackgroundHandler");
		field.setAccessible(true);
		Looper background = ((Handler) field.get(PaymentVault.INSTANCE)).getLooper();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(background).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * A store that owns one monthly subscription, signed with the test's key.
	 */
	private static final class PaidStore extends IInAppBillingService.Stub {

		private final KeyPair keys;

		PaidStore(KeyPair keys) {
			this.keys = keys;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			if ("subs".equals(type)) {
				try {
					String purchase = new JSONObject().put("productId", SKU).put("orderId", "order-1").put("purchaseToken", "token-1")
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
					Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initSign(keys.getPrivate());
					signature.update(purchase.getBytes());
					skus.add(SKU);
					data.add(purchase);
					signatures.add(Base64.encodeToString(signature.sign(), Base64.DEFAULT));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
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
