package de.evlator.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.AdsProvider;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The app's own ads: a placement naming a custom ad ("custom_ad_id") and the url of its content
 * ("custom_ad_url") is built by the {@link ICustomAdFactory} the app registers. The provider
 * passes the ad lifecycle on to the factory for the views it built.
 */
public final class CustomAdsProvider extends AdsProvider {

	private static final String SERVICE = "custom";

	static final String PROP_AD_ID = "custom_ad_id";
	static final String PROP_DATA_URL = "custom_ad_url";

	private static CustomAdsProvider sInstance;

	private static boolean sTrackingEnabled = true;

	private final ICustomAdFactory aFactory;

	// The views this factory built, held weakly so a dropped ad is not kept alive.
	private final Map<View, Boolean> aAdViews = Collections.synchronizedMap(new WeakHashMap<>());

	private CustomAdsProvider(final ICustomAdFactory pFactory) {
		aFactory = pFactory;
	}

	/**
	 * Registers the provider once; a later call keeps the first factory.
	 */
	public static void registerProvider(final ICustomAdFactory pFactory) {
		if (pFactory == null) throw new NullPointerException("factory == null");
		if (sInstance == null) {
			synchronized (CustomAdsProvider.class) {
				if (sInstance == null) {
					sInstance = new CustomAdsProvider(pFactory);
				}
			}
		}
		AdsFactory.registerProvider(sInstance);
	}

	public static void setTrackingEnabled(final boolean pEnabled) {
		sTrackingEnabled = pEnabled;
	}

	@Override
	protected Object parseViewData(final JSONObject... pJSONs) {
		final String adId = getInheritString(PROP_AD_ID, pJSONs);
		final String dataUrl = getInheritString(PROP_DATA_URL, pJSONs);
		if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(dataUrl)) return null;
		return new CustomAdSettings(adId, dataUrl);
	}

	@Override
	protected View createView(final Context pContext, final int pPosition, final Object pViewData, final AdsExtraData pExtraData, final boolean pNoFallbackAvailable) {
		final CustomAdSettings settings = (CustomAdSettings) pViewData;
		trackAdLoad(AdsFactory.AD_TYPE_NATIVE, settings.adId, (long) pPosition);
		final View view = aFactory.createAd(pContext, settings);
		if (view == null) {
			trackAdFailed(AdsFactory.AD_TYPE_NATIVE, settings.adId, (long) pPosition);
			return null;
		}
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// The factory loads the content on its own, so no loaded event can be told here.
		aAdViews.put(view, Boolean.TRUE);
		return view;
	}

	/**
	 * The view this factory built inside the given ad view, or null when there is none.
	 */
	private View findOwn(final View pView) {
		if (pView == null) return null;
		if (aAdViews.containsKey(pView)) return pView;
		if (pView instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++) {
				final View found = findOwn(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	@Override
	protected boolean onRefreshAd(final View pView) {
		final View own = findOwn(pView);
		if (own == null) return false;
		aFactory.onRefresh(own.getContext(), own);
		return true;
	}

	@Override
	protected void onResumeAd(final View pView) {
		final View own = findOwn(pView);
		if (own != null) aFactory.onResume(own);
	}

	@Override
	protected void onPauseAd(final View pView) {
		final View own = findOwn(pView);
		if (own != null) aFactory.onPause(own);
	}

	@Override
	protected void onDestroyAd(final View pView) {
		final View own = findOwn(pView);
		if (own != null) {
			aAdViews.remove(own);
			aFactory.onDestroy(own);
		}
	}

	@Override
	protected void trackAdLoad(final int pViewType, final String pName, final Long pPosition) {
		if (sTrackingEnabled) AdsFactory.trackAdLoad(SERVICE, pViewType, pName, pPosition);
	}

	@Override
	protected void trackAdFailed(final int pViewType, final String pName, final Long pPosition) {
		if (sTrackingEnabled) AdsFactory.trackAdFailed(SERVICE, pViewType, pName, pPosition);
	}
}
