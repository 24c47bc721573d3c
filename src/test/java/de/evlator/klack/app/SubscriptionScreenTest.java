package de.evlator.klack.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import de.evlator.gong.model.PaymentVault;
import de.evlator.libPayment.googlePlay.model.PaymentSettings;

import evlator.klack.phone.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The subscription page shows the offers; buying one through the store stand-in fails and the app stays unpaid.
 * With a store of the test's own that owns a subscription signed with the test's key, the page shows the premium
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionScreenTest {

	private static final String SKU = "premium_monthly.002";

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	@Before
	@After
	public void resetPaymentVault() throws Exception {
		Screens.resetPaymentVault();
	}

	@Test
	public void offersShowBuyingFailsAndAPaidStoreShowsPremium() throws Exception {
		final Activity page = Screens.click(StartApp.launch(), R.id.nav_btn_subscription);
		final Application app = (Application) page.getApplication();
		final View decor = page.getWindow().getDecorView();
		List<String> texts = StartApp.texts(decor);
		assertTrue(texts.toString(), texts.containsAll(List.of("Werbefrei", "Fernsehen ohne Werbung", "Monatsabo", "Jetzt abonnieren")));

		page.findViewById(R.id.lh_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no store purchase screen", shadowOf(page).getNextStartedActivity());
		assertFalse(app.hasPaymentSubscription());
		assertTrue(StartApp.texts(decor).contains("Jetzt abonnieren"));

		payWithOwnStore(app);
		assertTrue(app.hasPaymentSubscription());
		// the vault tells the page of the purchases it found
		texts = StartApp.texts(decor);
		assertTrue(texts.toString(), texts.containsAll(List.of("Werbung abgeschaltet", "Ihr Abo läuft. Vielen Dank!")));
		assertFalse(texts.contains("Jetzt abonnieren"));
	}

	/**
	 * Starts the vault anew with a key of the test and a store of the test that owns the subscription.
	 */
	private static void payWithOwnStore(Application pApp) throws Exception {
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		final ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		final ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = store.getPackageName();
		info.serviceInfo.name = store.getClassName();
		shadowOf(pApp.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(pApp).setComponentNameAndServiceForBindServiceForIntent(bind, store, new PaidStore(keys));

		Screens.resetPaymentVault();
		final List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new PaymentSettings.Subscription(SKU, 30));
		PaymentVault.onAppInit(pApp, new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions)
				.setCrossDeviceCouponUrl(String.format(pApp.getString(R.string.user_agent_url_format), "/api/coupon")).setPaymentData(keys.getPublic().getEncoded()).build());
		final Looper background = ((Handler) field("aBackgroundHandler").get(PaymentVault.INSTANCE)).getLooper();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(background).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Field field(String pName) throws NoSuchFieldException {
		final Field field = PaymentVault.class.getDeclaredField(pName);
		field.setAccessible(true);
		return field;
	}

	/**
	 * The test's store: it owns the monthly subscription, signed with the test's key.
	 */
	private static final class PaidStore extends IInAppBillingService.Stub {

		private final KeyPair mKeys;

		PaidStore(KeyPair pKeys) {
			mKeys = pKeys;
		}

		@Override
		public int isBillingSupported(int pApiVersion, String pPackageName, String pType) {
			return 0;
		}

		@Override
		public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) {
			final ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
			if ("subs".equals(pType)) {
				try {
					final String purchase = new JSONObject().put("productId", SKU).put("orderId", "order-1").put("purchaseToken", "TOKEN-2024-ABC") // a coupon token the stand-in server knows
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
					final Signature signature = Signature.getInstance("SHA1withRSA");
					signature.initSign(mKeys.getPrivate());
					signature.update(purchase.getBytes());
					skus.add(SKU);
					data.add(purchase);
					signatures.add(Base64.encodeToString(signature.sign(), Base64.DEFAULT));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			final Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int pApiVersion, String pPackageName, String pSku, String pType, String pDeveloperPayload) {
			final Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
	}
}
