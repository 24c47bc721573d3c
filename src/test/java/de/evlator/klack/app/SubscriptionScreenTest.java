/*
 * Drives the subscription page, reached through the side menu, against the PaymentVault singleton
 * in three cases: the default store, a coupon request, and a store of the test's own bound in
 * place of the billing service. payWithOwnStore registers PaidStore for the billing bind intent
 * and resets the vault. It then initialises the vault with a fresh RSA public key and idles the
 * main looper and the vault's background looper until the vault's queries have run. PaidStore
 * signs its purchase JSON with the matching private key. Because the vault is a singleton,
 * resetPaymentVault runs around every test.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

	/**
	 * The same SKU goes into the vault's PaymentSettings and into each purchase PaidStore reports
	 * or signs.
	 */
	private static final String SKU = "premium_monthly.002";

	@BeforeClass
	public static void startServer() throws Exception {
		StartApp.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		StartApp.stopServer();
	}

	/**
	 * Runs both before and after each test, so no vault state enters a test from an earlier one or
	 * leaves it for a later one.
	 */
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

		// With the default store, clicking lh_3 must start no purchase screen and leave the app
		// unpaid, with the subscribe text still shown.
		page.findViewById(R.id.lh_3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no store purchase screen", shadowOf(page).getNextStartedActivity());
		assertFalse(app.hasPaymentSubscription());
		assertTrue(StartApp.texts(decor).contains("Jetzt abonnieren"));

		// An owning store reports the subscription through getPurchases, so the app becomes paid
		// as soon as the vault restarts and idles, without any click.
		payWithOwnStore(app, true);
		assertTrue(app.hasPaymentSubscription());
		// the vault tells the page of the purchases it found
		texts = StartApp.texts(decor);
		assertTrue(texts.toString(), texts.containsAll(List.of("Werbung abgeschaltet", "Ihr Abo läuft. Vielen Dank!")));
		assertFalse(texts.contains("Jetzt abonnieren"));
	}

	@Test
	public void anEmptyCouponSendsNothingAndTheServerRefusesACode() throws Exception {
		final Activity page = Screens.click(StartApp.launch(), R.id.nav_btn_subscription);
		shadowOf(page).clearNextStartedActivities();
		page.findViewById(R.id.couponSubmit).performClick();
		// With an empty input no activity is started for a result, which shows that no coupon
		// request went out.
		assertNull("no request for an empty code", shadowOf(page).getNextStartedActivityForResult());

		((TextView) page.findViewById(R.id.subscriptionCouponInput)).setText("GUIDE-FREE-3M");
		page.findViewById(R.id.couponSubmit).performClick();
		// The server refuses the code; the page gets RESULT_CANCELED and shows a message that
		// names the code.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(Screens.runForResult(page)).getResultCode());
		assertTrue(StartApp.texts(page.getWindow().getDecorView()).contains("Der Gutscheincode GUIDE-FREE-3M wird nicht angenommen."));
		assertFalse(((Application) page.getApplication()).hasPaymentSubscription());
	}

	@Test
	public void theStoresAnswerToAPurchaseFromThePageCounts() throws Exception {
		final Activity page = Screens.click(StartApp.launch(), R.id.nav_btn_subscription);
		// A selling store reports no purchases and answers getBuyIntent with 0 and a
		// PendingIntent, so the click starts an IntentSender request with REQUEST_CODE_PURCHASE.
		final PaidStore store = payWithOwnStore((Application) page.getApplication(), false);
		page.findViewById(R.id.lh_3).performClick();
		assertEquals(PaymentVault.REQUEST_CODE_PURCHASE, shadowOf(page).getLastIntentSenderRequest().requestCode);

		// the store's purchase screen answers the page
		shadowOf(page).callOnActivityResult(PaymentVault.REQUEST_CODE_PURCHASE, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", store.mPurchase).putExtra("INAPP_DATA_SIGNATURE", store.sign(store.mPurchase)));
		// Lets the vault process, on the main looper, the result carrying the purchase JSON and
		// its signature from the test key.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((Application) page.getApplication()).hasPaymentSubscription());
		assertTrue(StartApp.texts(page.getWindow().getDecorView()).contains("Werbung abgeschaltet"));
	}

	/**
	 * Starts the vault anew with a key of the test and a store of the test that owns the subscription or sells it.
	 */
	private static PaidStore payWithOwnStore(Application pApp, boolean pOwned) throws Exception {
		// A new key pair on every call: the public half goes to the vault as payment data, and the
		// private half signs purchases in PaidStore.
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final PaidStore paidStore = new PaidStore(keys, pOwned);
		// The intent is resolved to a ServiceInfo for the store component, and binding to it hands
		// out PaidStore, so the vault's bindService reaches the test's store.
		final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		final ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		final ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = store.getPackageName();
		info.serviceInfo.name = store.getClassName();
		shadowOf(pApp.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(pApp).setComponentNameAndServiceForBindServiceForIntent(bind, store, paidStore);

		// Resets the vault so that onAppInit below starts it anew with the test's settings.
		Screens.resetPaymentVault();
		final List<PaymentSettings.Subscription> subscriptions = new ArrayList<>();
		subscriptions.add(new PaymentSettings.Subscription(SKU, 30));
		// The coupon URL is built from the app's user_agent_url_format, so coupon requests go to
		// the /api/coupon path of the test server.
		PaymentVault.onAppInit(pApp, new PaymentSettings.Builder().setFeatureSubscriptionEnabled(true).setSubscriptionsInformation(subscriptions)
				.setCrossDeviceCouponUrl(String.format(pApp.getString(R.string.user_agent_url_format), "/api/coupon")).setPaymentData(keys.getPublic().getEncoded()).build());
		// The vault's background handler is private and is read by reflection, so its looper can
		// be idled from the test.
		final Looper background = ((Handler) field("aBackgroundHandler").get(PaymentVault.INSTANCE)).getLooper();
		// Work moves back and forth between the main and background loopers, so several rounds of
		// idling both are run; a single round could leave a follow-up task queued.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(background).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return paidStore;
	}

	private static Field field(String pName) throws NoSuchFieldException {
		final Field field = PaymentVault.class.getDeclaredField(pName);
		field.setAccessible(true);
		return field;
	}

	/**
	 * The test's store: it owns the monthly subscription, or sells it, signed with the test's key.
	 */
	private static final class PaidStore extends IInAppBillingService.Stub {

		private final KeyPair mKeys;
		private final boolean mOwned;
		private final String mPurchase;

		PaidStore(KeyPair pKeys, boolean pOwned) throws Exception {
			mKeys = pKeys;
			mOwned = pOwned;
			// Built once, so getPurchases and the test's own activity result carry the very string
			// that sign() covers; a differing string would fail the signature check.
			mPurchase = new JSONObject().put("productId", SKU).put("orderId", "order-1").put("purchaseToken", "TOKEN-2024-ABC") // a coupon token the stand-in server knows
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
		}

		String sign(String pData) {
			try {
				// Signs the platform-default bytes of the string with SHA1withRSA and the private
				// key. The vault checks this signature against the public key it received as
				// payment data.
				final Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initSign(mKeys.getPrivate());
				signature.update(pData.getBytes());
				return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public int isBillingSupported(int pApiVersion, String pPackageName, String pType) {
			// Answers every support query with 0, the same RESPONSE_CODE the bundles below report.
			return 0;
		}

		@Override
		public Bundle getPurchases(int pApiVersion, String pPackageName, String pType, String pContinuationToken) {
			final ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
			// The purchase is reported only for subscription queries of an owning store; all other
			// queries get empty lists that are still present.
			if ("subs".equals(pType) && mOwned) {
				skus.add(SKU);
				data.add(mPurchase);
				signatures.add(sign(mPurchase));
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
			// The code depends on mOwned. A selling store returns 0 together with an immutable
			// PendingIntent that has an empty intent, which the page launches.
			bundle.putInt("RESPONSE_CODE", mOwned ? 7 : 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}
}
