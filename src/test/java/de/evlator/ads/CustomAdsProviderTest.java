/*
 * A Robolectric test. It resets the static state of AdsFactory and CustomAdsProvider by
 * reflection, registers a recording ICustomAdFactory and loads a placement config. It then checks
 * that only a row naming both custom_ad_id and custom_ad_url is handed to the factory, and that
 * destroying the ad reaches the factory with the same view.
 */
package de.evlator.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.AdsProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomAdsProviderTest {

	@Test
	public void claimsPlacementsNamingAdAndContentAndPassesTheLifecycleToItsFactory() throws Exception {
		// AdsFactory and the provider keep their state in statics, which outlive other tests.
		setStatic(AdsFactory.class, "sAdsProviders", new AdsProvider[0]);
		setStatic(AdsFactory.class, "sNoMoreRegistrations", false);
		setStatic(AdsFactory.class, "sActivityCount", 0);
		setStatic(AdsFactory.class, "sAppStartCounts", null);
		setStatic(AdsFactory.class, "sFlags", 1 << 3);
		setStatic(AdsFactory.class, "sMinimumBannerAppStarts", 0);
		// Reset together with the AdsFactory fields before registering, so earlier tests leave no
		// provider behind.
		setStatic(CustomAdsProvider.class, "sInstance", null);
		RecordingFactory factory = new RecordingFactory();
		CustomAdsProvider.registerProvider(factory);
		// Row 0 names both ad and content, row 1 lacks the content url.
		AdsFactory.load(new JSONObject("{\"b\":{\"p\":[{\"custom_ad_id\":\"rezepte\",\"custom_ad_url\":\"https://example.org/r.json\"},"
				+ "{\"a\":1,\"custom_ad_id\":\"rezepte\"}]}}"));
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The activity is reported as started before any view is created, and the test keeps that
		// order.
		AdsFactory.onActivityStarted(activity);

		View ad = AdsFactory.createView(activity, 0, AdsFactory.VIEW_TYPE_PROGRAM);
		// Row 1 gives null and never reaches the factory, which is why exactly one request is
		// recorded below.
		assertNull(AdsFactory.createView(activity, 1, AdsFactory.VIEW_TYPE_PROGRAM));
		assertEquals("rezepte https://example.org/r.json", factory.requested.get(0));
		assertEquals(1, factory.requested.size());

		AdsFactory.onDestroyAd(ad);
		// assertSame checks that the very view built in createAd was the one passed to onDestroy.
		assertSame(factory.created, factory.destroyed);
	}

	/**
	 * A null receiver addresses the static field; boxed values such as false or 0 are unboxed into
	 * primitive fields by Field.set.
	 */
	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Records the ad id and data url of each request and the last created and destroyed views;
	 * pause, resume and refresh do nothing.
	 */
	private static final class RecordingFactory implements ICustomAdFactory {

		final List<String> requested = new ArrayList<>();
		View created;
		View destroyed;

		@Override
		public View createAd(Context ctx, CustomAdSettings settings) {
			requested.add(settings.adId + " " + settings.dataUrl);
			return created = new View(ctx);
		}

		@Override
		public void onPause(View adView) {
		}

		@Override
		public void onResume(View adView) {
		}

		@Override
		public void onRefresh(Context ctx, View adView) {
		}

		@Override
		public void onDestroy(View adView) {
			destroyed = adView;
		}
	}
}
