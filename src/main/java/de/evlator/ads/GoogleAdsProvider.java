/*
 * Lets AdsFactory place Google Ad Manager native ads and interstitials. parseViewData turns a
 * placement's inherited ad unit id into its view data. createView wraps that id in a GamContainer,
 * which starts loading at once and inflates the listing layout when the first ad arrives. The
 * lifecycle hooks look up that container, or its IGamNativeAdView, inside whatever view the
 * factory hands back. Interstitials use the same id: the GamInterstitial callback that
 * triggerInterstitial creates is also the data that showInterstitial later receives.
 */
package de.evlator.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.AdsProvider;

import org.json.JSONObject;

/**
 * Native listing ads from Google Ad Manager. A placement is claimed by the ad unit id under
 * "gam_ad_unit_id"; its ad is shown in the app's layout "gam_native_ad_view_listing", which holds
 * an {@link IGamNativeAdView}. The interstitial is claimed the same way and shown full screen.
 */
public final class GoogleAdsProvider extends AdsProvider {

	private static final String TAG = "GoogleAdsProvider";

	private static final String SERVICE = "gam";

	static final String PROP_AD_UNIT_ID = "gam_ad_unit_id";

	static final String LAYOUT_LISTING = "gam_native_ad_view_listing";

	/**
	 * The single provider. It is created under the class lock on the first registerProvider call.
	 */
	private static GoogleAdsProvider sInstance;

	/**
	 * Shared by the three track methods. Changing it affects only events tracked afterwards.
	 */
	private static boolean sTrackingEnabled = true;

	private GoogleAdsProvider() {
	}

	public static void registerProvider() {
		if (sInstance == null) {
			synchronized (GoogleAdsProvider.class) {
				if (sInstance == null) {
					sInstance = new GoogleAdsProvider();
				}
			}
		}
		// Runs on every call, so a repeated call hands the same instance to AdsFactory again.
		AdsFactory.registerProvider(sInstance);
	}

	public static void setTrackingEnabled(final boolean pEnabled) {
		sTrackingEnabled = pEnabled;
	}

	@Override
	protected Object parseViewData(final JSONObject... pJSONs) {
		final String adUnitId = getInheritString(PROP_AD_UNIT_ID, pJSONs);
		// A missing or empty id gives null, so such a placement is not claimed here.
		return TextUtils.isEmpty(adUnitId) ? null : adUnitId;
	}

	@Override
	protected View createView(final Context pContext, final int pPosition, final Object pViewData, final AdsExtraData pExtraData, final boolean pNoFallbackAvailable) {
		// 0 means the app ships no layout of that name; no view is made then.
		final int layout = Utils.getLayout(pContext, LAYOUT_LISTING);
		if (layout == 0) {
			Log.e(TAG, "no layout " + LAYOUT_LISTING);
			return null;
		}
		final GamContainer container = new GamContainer(pContext, (String) pViewData, pPosition, layout, pNoFallbackAvailable);
		// The container has no children until the first ad arrives, so it wraps to no height until
		// then.
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The view is returned before any answer. Results come back later through the AdLoader
		// callbacks.
		container.load();
		return container;
	}

	@Override
	protected boolean onRefreshAd(final View pView) {
		final GamContainer container = Utils.findView(pView, GamContainer.class);
		// False when no container is found or a request is still running; true when a new request
		// started.
		return container != null && container.load();
	}

	@Override
	protected void onResumeAd(final View pView) {
		// Pause and resume go to the ad view, so they do nothing before the first ad has inflated
		// the layout.
		final IGamNativeAdView adView = Utils.findView(pView, IGamNativeAdView.class);
		if (adView != null) adView.resumeAd();
	}

	@Override
	protected void onPauseAd(final View pView) {
		final IGamNativeAdView adView = Utils.findView(pView, IGamNativeAdView.class);
		if (adView != null) adView.pauseAd();
	}

	@Override
	protected void onDestroyAd(final View pView) {
		final GamContainer container = Utils.findView(pView, GamContainer.class);
		if (container != null) container.destroy();
	}

	@Override
	protected Object parseInterstitialData(final JSONObject... pJSONs) {
		// Interstitials use the same "gam_ad_unit_id" key, so the parse is the same.
		return parseViewData(pJSONs);
	}

	@Override
	protected Object triggerInterstitial(final Context pContext, final Object pData) {
		// The callback object is returned as the interstitial data, so showInterstitial receives
		// it and reads the ad that onAdLoaded stored.
		final GamInterstitial interstitial = new GamInterstitial(pContext);
		InterstitialAd.load(pContext, (String) pData, new AdRequest.Builder().build(), interstitial);
		return interstitial;
	}

	@Override
	protected void showInterstitial(final Context pContext, final Object pData) {
		final InterstitialAd ad = ((GamInterstitial) pData).aAd;
		// Asked to show before its ad has loaded, the interstitial falls back to the next provider.
		if (ad != null) {
			// The cast needs pContext to be an Activity.
			ad.show((Activity) pContext);
		} else {
			fallbackInterstitial(pContext, pData);
		}
	}

	@Override
	protected void trackAdLoad(final int pViewType, final String pName, final Long pPosition) {
		if (sTrackingEnabled) AdsFactory.trackAdLoad(SERVICE, pViewType, pName, pPosition);
	}

	@Override
	protected void trackAdLoaded(final int pViewType, final String pName, final Long pPosition) {
		if (sTrackingEnabled) AdsFactory.trackAdLoaded(SERVICE, pViewType, pName, pPosition);
	}

	@Override
	protected void trackAdFailed(final int pViewType, final String pName, final Long pPosition) {
		if (sTrackingEnabled) AdsFactory.trackAdFailed(SERVICE, pViewType, pName, pPosition);
	}

	/**
	 * One interstitial request: tells the factory when its ad has loaded, was shown and was closed.
	 */
	private final class GamInterstitial extends InterstitialAdLoadCallback {

		private final Context aContext;

		/**
		 * Stays null until onAdLoaded runs. showInterstitial relies on this to choose the
		 * fallback.
		 */
		private InterstitialAd aAd;

		GamInterstitial(final Context pContext) {
			aContext = pContext;
		}

		@Override
		public void onAdLoaded(final InterstitialAd pAd) {
			aAd = pAd;
			// The full-screen callback is attached before the factory hears of the load, so shown
			// and closed events are caught even if the ad is shown at once.
			pAd.setFullScreenContentCallback(new FullScreenContentCallback() {
				@Override
				public void onAdShowedFullScreenContent() {
					AdsFactory.interstitialShown(aContext);
				}

				@Override
				public void onAdDismissedFullScreenContent() {
					AdsFactory.interstitialClosed(aContext);
				}
			});
			AdsFactory.interstitialLoaded(aContext);
		}

		@Override
		public void onAdFailedToLoad(final LoadAdError pError) {
			Log.w(TAG, "no interstitial: " + (pError == null ? null : pError.getMessage()));
			// Passes this same object, the one triggerInterstitial returned as the data.
			fallbackInterstitial(aContext, this);
		}
	}

	/**
	 * Holds one ad slot: requests the ad, inflates the listing layout on the first answer and hands
	 * each loaded ad to its {@link IGamNativeAdView}. Only one request runs at a time.
	 */
	private final class GamContainer extends FrameLayout {

		private final String aAdUnitId;
		private final long aPosition;
		private final int aLayout;
		private final boolean aNoFallbackAvailable;

		/**
		 * True from load() until onLoaded, onFailed or destroy() clears it. It both blocks a
		 * second request and lets late answers be dropped.
		 */
		private boolean aPending;
		/**
		 * Set once, on the first ad whose layout holds an IGamNativeAdView. Later ads reuse it.
		 */
		private IGamNativeAdView aAdView;
		/**
		 * The ad currently shown. The container releases it when a newer ad replaces it or on
		 * destroy().
		 */
		private GamNativeAdData aData;

		GamContainer(final Context pContext, final String pAdUnitId, final int pPosition, final int pLayout, final boolean pNoFallbackAvailable) {
			super(pContext);
			aAdUnitId = pAdUnitId;
			aPosition = pPosition;
			aLayout = pLayout;
			aNoFallbackAvailable = pNoFallbackAvailable;
		}

		/**
		 * @return false while a request is already running
		 */
		boolean load() {
			if (aPending) return false;
			aPending = true;
			trackAdLoad(AdsFactory.AD_TYPE_NATIVE, aAdUnitId, aPosition);
			// forNativeAd delivers a loaded ad to onLoaded; the listener reports a failure to
			// onFailed.
			final AdLoader loader = new AdLoader.Builder(getContext(), aAdUnitId)
					.forNativeAd(this::onLoaded)
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(final LoadAdError pError) {
							onFailed(pError);
						}
					})
					.build();
			loader.loadAd(new AdRequest.Builder().build());
			return true;
		}

		private void onLoaded(final NativeAd pNativeAd) {
			// An answer after destroy() is dropped.
			if (!aPending) {
				pNativeAd.destroy();
				return;
			}
			aPending = false;
			trackAdLoaded(AdsFactory.AD_TYPE_NATIVE, aAdUnitId, aPosition);

			if (aAdView == null) {
				// Inflated with this as parent only so the root gets FrameLayout params; it is
				// added only once an IGamNativeAdView is found inside it.
				final View root = LayoutInflater.from(getContext()).inflate(aLayout, this, false);
				aAdView = Utils.findView(root, IGamNativeAdView.class);
				if (aAdView == null) {
					Log.e(TAG, LAYOUT_LISTING + " holds no IGamNativeAdView");
					pNativeAd.destroy();
					// The unusable ad has already been released. The slot falls back only when
					// there is a next provider.
					if (!aNoFallbackAvailable) fallbackView(this);
					return;
				}
				addView(root);
			}

			// The old ad is released only after the view holds the new one. For example, with ad A
			// shown, a refresh bringing B wraps B, sets it on the view, then destroys A.
			final GamNativeAdData old = aData;
			aData = GamNativeAdData.buildFrom(pNativeAd);
			aAdView.setNativeAdData(aData);
			if (old != null) old.destroy();
		}

		private void onFailed(final LoadAdError pError) {
			// A failure reported after destroy() or after an answer is ignored.
			if (!aPending) return;
			aPending = false;
			Log.w(TAG, "no ad for " + aAdUnitId + ": " + (pError == null ? null : pError.getMessage()));
			trackAdFailed(AdsFactory.AD_TYPE_NATIVE, aAdUnitId, aPosition);
			// A slot that already shows an ad keeps it; an empty one falls back to the next provider.
			if (aData == null && !aNoFallbackAvailable) fallbackView(this);
		}

		void destroy() {
			// Clearing the flag makes any answer still on its way be dropped; onLoaded also
			// releases that ad.
			aPending = false;
			if (aAdView != null) {
				// The view lets go of the data before the ad inside it is destroyed.
				aAdView.setNativeAdData(null);
				aAdView.destroyAd();
			}
			if (aData != null) {
				aData.destroy();
				aData = null;
			}
		}
	}
}
