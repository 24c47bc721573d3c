/*
 * Tests AdsFactory's rules for banners and interstitials. Banner rows come from the loaded
 * placement config and appear once the counted app starts reach the minimum. Interstitials also
 * need their own start minimum, an enabled type and the interval since the last show, and
 * setEnabled(false) switches off both kinds. The factory keeps its state in statics, so
 * resetFactory restores them through reflection before each test. Each test then sets its
 * minimums, registers the SolteBex provider and loads the config. App starts are simulated by
 * starting and stopping one activity, and the main looper is idled so that work posted to the main
 * thread runs before results are checked.
 */
package de.evlator.gong.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AdsFactory's placement and counter rules, with the SolteBex provider answered by its SDK
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsFactoryTest {

	// Program listing: an ad every 3 rows from row 2, three times (rows 2, 5 and 8); an
	// interstitial at most every 300 s.
	private static final String CONFIG = "{\"j\":\"app\",\"b\":{\"p\":[{\"a\":3,\"r\":2,\"k\":\"banner/1\"}]},\"i\":{\"k\":\"inter/1\",\"y\":300}}";

	/**
	 * Built fresh before each test. It is the context for views and preferences and the activity
	 * counted as app starts.
	 */
	private Activity activity;

	@Before
	public void resetFactory() throws Exception {
		reset();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	/**
	 * AdsFactory keeps its state in statics, which outlive a test in the same sandbox (and the app's own setup
	 * runs before each test): back to a factory with no providers, no minimums and no app start yet.
	 */
	public static void reset() throws Exception {
		// An empty provider array, so requests go only to the providers a test registers.
		AdsFactory.sAdsProviders = new AdsProvider[0];
		setStatic("sNoMoreRegistrations", false);
		setStatic("sTrackingService", null);
		setStatic("sActivityCount", 0);
		setStatic("sFlags", 1 << 3);
		setStatic("sMinimumBannerAppStarts", 0);
		setStatic("sMinimumInterstitialAppStarts", 0);
		setStatic("sMinimumTrailerAppStarts", 0);
		setStatic("sAppStartCounts", null);
		// The interstitial data object is cleared field by field rather than replaced, so the
		// instance the factory holds goes back to no provider, no listener, lastShown -1 and
		// interval 0.
		Object interstitial = getStatic("sInterstitialData");
		set(interstitial, "providerData", null);
		set(interstitial, "provider", -1);
		set(interstitial, "currentProviderContext", null);
		set(interstitial, "listener", null);
		set(interstitial, "lastShown", -1L);
		set(interstitial, "interval", 0L);
	}

	@Test
	public void bannersAppearAtThePlacementsOnceTheAppStartsReachTheMinimum() throws Exception {
		// Banners need two app starts. After the first start willShowAds is false, and the
		// placement at row 2 gives no view.
		AdsFactory.setMinimumAppStarts(2);
		SolteBexProvider.registerProvider();
		AdsFactory.load(new JSONObject(CONFIG));

		appStart();
		assertFalse(AdsFactory.willShowAds());
		assertNull(AdsFactory.createView(activity, 2, AdsFactory.VIEW_TYPE_PROGRAM));

		appStart();
		assertTrue(AdsFactory.willShowAds());
		// The start count is persisted in the "ads" preferences under appstartCount.
		assertEquals(2, activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getInt("appstartCount", 0));
		List<Integer> rows = new ArrayList<>();
		// Scanning rows 0 to 12 finds exactly rows 2, 5 and 8, so the third placement is the last.
		for (int row = 0; row <= 12; row++) {
			if (AdsFactory.hasPlacementAtPosition(row, AdsFactory.VIEW_TYPE_PROGRAM)) rows.add(row);
		}
		assertEquals(List.of(2, 5, 8), rows);
		// Row 3 is not a placement, and row 5 gives nothing in the search listing because this
		// config places banners in the program listing.
		assertNull(AdsFactory.createView(activity, 3, AdsFactory.VIEW_TYPE_PROGRAM));
		assertNull(AdsFactory.createView(activity, 5, AdsFactory.VIEW_TYPE_SEARCH));

		// The stand-in answers the banner request with a plain ad that names the placement.
		View ad = AdsFactory.createView(activity, 5, AdsFactory.VIEW_TYPE_PROGRAM);
		assertTrue(ad instanceof AdsContainer);
		// Idling the main looper lets the provider's answer arrive before the container is
		// searched for its TextView.
		shadowOf(Looper.getMainLooper()).idle();
		TextView banner = AdsProvider.findViewByClass(ad, TextView.class);
		assertNotNull(banner);
		assertTrue(banner.getText().toString().contains("banner/1"));

		// the next config keeps banners in the search listing alone
		AdsFactory.load(new JSONObject("{\"j\":\"app\",\"b\":{\"o\":[{\"a\":3,\"r\":2,\"k\":\"banner/1\"}]}}"));
		// Loading a new config replaces the earlier placements instead of adding to them.
		assertNull(AdsFactory.createView(activity, 2, AdsFactory.VIEW_TYPE_PROGRAM));
		assertNotNull(AdsFactory.createView(activity, 2, AdsFactory.VIEW_TYPE_SEARCH));
	}

	@Test
	public void interstitialShowsOnlyWhenItsCounterTypeAndIntervalAllow() throws Exception {
		// Banners appear after one start and interstitials after three, and only in-app
		// interstitials are enabled.
		AdsFactory.setMinimumAppStarts(1);
		AdsFactory.setMinimumInterstitialAppStarts(3);
		AdsFactory.setEnabledInterstitialTypes(AdsFactory.INTERSTITIAL_TYPE_IN_APP);
		SolteBexProvider.registerProvider();
		AdsFactory.load(new JSONObject(CONFIG));
		RecordingListener listener = new RecordingListener();

		appStart();
		appStart();
		assertTrue(AdsFactory.willShowAds());
		// After two starts banners are on, but the interstitial minimum of three is not yet met.
		assertFalse(AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_IN_APP, listener));

		appStart();
		// The third start meets the minimum, yet a startup trigger fails because only the in-app
		// type is enabled.
		assertFalse(AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_STARTUP, listener));
		// The in-app type with SHOW_WHEN_READY succeeds. After idling, the listener has heard
		// loaded and then shown, and nothing more.
		assertTrue(AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_IN_APP | AdsFactory.INTERSTITIAL_SHOW_WHEN_READY, listener));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("loaded shown ", listener.events.toString());

		// Within the 300 s interval after a show, no further interstitial is triggered.
		AdsFactory.revokeInterstitial(activity);
		assertFalse(AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_IN_APP, listener));
	}

	@Test
	public void theAppShowsAnInAppInterstitialWhenAScreenStartsPastTheMinimum() throws Exception {
		AdsFactory.setMinimumAppStarts(1);
		AdsFactory.setEnabledInterstitialTypes(AdsFactory.INTERSTITIAL_TYPE_IN_APP);
		SolteBexProvider.registerProvider();
		AdsFactory.load(new JSONObject(CONFIG));

		// A second activity running its full start-up is enough for the in-app interstitial to be
		// shown, and its time to be stored as lastInterstitial in the "ads" preferences.
		Robolectric.buildActivity(Activity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSharedPreferences("ads", Context.MODE_PRIVATE).getLong("lastInterstitial", 0) > 0);
	}

	@Test
	public void disabledAdsForSubscribersShowNeitherBannersNorInterstitials() throws Exception {
		AdsFactory.setMinimumAppStarts(1);
		AdsFactory.setEnabledInterstitialTypes(AdsFactory.INTERSTITIAL_TYPE_IN_APP);
		SolteBexProvider.registerProvider();
		AdsFactory.load(new JSONObject(CONFIG));
		// What the application does for a user with a subscription.
		AdsFactory.setEnabled(false);

		appStart();
		// Disabling overrides the met minimum for banners and interstitials alike.
		assertFalse(AdsFactory.willShowAds());
		assertNull(AdsFactory.createView(activity, 2, AdsFactory.VIEW_TYPE_PROGRAM));
		assertFalse(AdsFactory.triggerInterstitial(activity, AdsFactory.INTERSTITIAL_TYPE_IN_APP, new RecordingListener()));

		AdsFactory.setEnabled(true);
		// Enabling again brings the banner back without another app start.
		assertNotNull(AdsFactory.createView(activity, 2, AdsFactory.VIEW_TYPE_PROGRAM));
	}

	/**
	 * One start followed by a stop, which the factory counts as one app start, as the
	 * appstartCount check above confirms.
	 */
	private void appStart() {
		AdsFactory.onActivityStarted(activity);
		AdsFactory.onActivityStopped(activity);
	}

	/**
	 * Appends each callback's name and a space, so the order of events can be compared as one
	 * string.
	 */
	private static final class RecordingListener implements AdsFactory.AdsInterstitialListener {

		final StringBuilder events = new StringBuilder();

		@Override
		public void onAdsInterstitialLoaded() {
			events.append("loaded ");
		}

		@Override
		public void onAdsInterstitialShown() {
			events.append("shown ");
		}

		@Override
		public void onAdsInterstitialClosed() {
			events.append("closed ");
		}
	}

	private static Object getStatic(String name) throws Exception {
		// getDeclaredField throws if the name no longer matches a field of AdsFactory, so a
		// renamed static makes reset fail loudly.
		Field field = AdsFactory.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(String name, Object value) throws Exception {
		Field field = AdsFactory.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at fields declared on the target's own class, not inherited
		// ones.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
