/*
 * Plugs Outbrain native recommendations into the ads framework as a single provider registered
 * with AdsFactory on API 16 and up. General JSON data supplies the app id that initialize uses to
 * register the Outbrain SDK. Per-view JSON supplies the placement URL, id and multi flag.
 * createView then builds a container that fetches recommendations and fills either one ad view or
 * a multi-ad layout. If the fetch fails or returns nothing, the container asks the provider to
 * show a fallback unless it is the last provider. A per-page map gives each placement a stable
 * index that is sent with every fetch.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;

import de.evlator.ads.outbrain.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

public class OutbrainAdsProvider extends AdsProvider {
	
	private final static String TAG = "OutbrainAdsProvider";

	private static final boolean DEBUG = false;

	private static final boolean USE_TEST_MODE = DEBUG;
	
	private static OutbrainAdsProvider sInstance;
	
	/**
	 * Shared by all instances; when false, the three track methods below report nothing to
	 * AdsFactory.
	 */
	private static boolean sTrackingEnabled = true;
	
	/**
	 * Filled by parseGeneralData; while it is empty, initialize leaves the provider uninitialized.
	 */
	private String aAppId;

	private final static int FLAG_INITIALIZE_TRIGGERED = 0x01;

	private final static int FLAG_INITIALIZED = 0x02;

	/**
	 * Combination of the two flags above; createView works only once FLAG_INITIALIZED is set.
	 */
	private int aFlags;
	
	/**
	 * Per page identifier, maps a placement to the index sent to Outbrain; indexes are handed out
	 * in order of first request on that page.
	 */
	private HashMap<String, SparseIntArray> aPageIndexMap = new HashMap<String, SparseIntArray>();
	
	private OutbrainAdsProvider() {
	} // OutbrainAdsProvider

	/**
	 * Register Outbrain provider
	 */
	public static void registerProvider() {
		// Below API 16 nothing is created or registered.
		if (Build.VERSION.SDK_INT >= 16) {
			if(sInstance == null) {
				synchronized (OutbrainAdsProvider.class) {
					if(sInstance == null) {
						sInstance = new OutbrainAdsProvider();
					}
				}
			}
			// Repeated calls register the same instance again.
			AdsFactory.registerProvider(sInstance);
		}
	} // registerProvider

	public static void setTrackingEnabled(boolean enabled) {
		sTrackingEnabled = enabled;
	} // setTrackingEnabled

	@Override
	protected void initialize(Context context) {
		// Runs only when neither flag is set, so a successful registration is not repeated. The
		// trigger flag is cleared on every exit path, so a skipped or failed attempt is retried on
		// the next call.
		if ((aFlags & (FLAG_INITIALIZED | FLAG_INITIALIZE_TRIGGERED)) == 0) {
			aFlags |=  FLAG_INITIALIZE_TRIGGERED;
			if (TextUtils.isEmpty(aAppId)) {
				aFlags &= ~FLAG_INITIALIZE_TRIGGERED;
			} else {
				try {
					Outbrain.register(context, aAppId);
					// Test mode follows DEBUG, which is false here.
					Outbrain.setTestMode(USE_TEST_MODE);
				} catch (OutbrainException e) {
					Log.e(TAG, "Error initialize outbrain sdk");
					e.printStackTrace();
					aFlags &= ~FLAG_INITIALIZE_TRIGGERED;
					return;
				}
				aFlags |= FLAG_INITIALIZED;
				aFlags &= ~FLAG_INITIALIZE_TRIGGERED;
			}
		}
	} // initialize

	@Override
	protected void parseGeneralData(JSONObject data) {
		aAppId = optString(data, "outbrain_app_id");
	} // parseGeneralData

	@Override
	protected Object parseViewData(JSONObject... listData) {
		// All three values come from the list of JSON objects through the base class helpers; the
		// multi flag defaults to false.
		String url = getInheritString("outbrain_placement_url", listData);
		String id = getInheritString("outbrain_placement_id", listData);
		boolean multiAds = getInheritBoolean("outbrain_placement_multi", false, listData);
		// No view data is produced unless both URL and id are non-empty.
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(id)) {
			AdPlaceData data = new AdPlaceData();
			data.id = id;
			data.url = url;
			data.multiAds = multiAds;
			return data;
		}
		return null;
	} // parseViewData

	@Override
	protected View createView(Context context, int placement, Object viewData, AdsExtraData extraData, boolean lastProvider) {
		// Until the SDK registration has succeeded, this provider yields no view.
		if ((aFlags & FLAG_INITIALIZED) != FLAG_INITIALIZED) {
			return null;
		}

		// viewData is expected to be the AdPlaceData built by parseViewData. Its idx is reset so
		// that requests without a page identifier always use index 0.
		AdPlaceData placeData = (AdPlaceData) viewData;
		placeData.idx = 0;
		
		if (!TextUtils.isEmpty(placeData.id) && !TextUtils.isEmpty(placeData.url)) {
			// Example: on page "p1", placement 3 and then placement 7 get indexes 0 and 1. A later
			// request for placement 3 on "p1" gets 0 again.
			if ((extraData != null) && (!TextUtils.isEmpty(extraData.aSettings.pageIdentifier))) {
				SparseIntArray array = aPageIndexMap.get(extraData.aSettings.pageIdentifier);
				if (array == null) {
					array = new SparseIntArray();
				}
				int idx = array.get(placement, -1);
				if (idx >= 0) {
					placeData.idx = idx;
				} else {
					// The new index equals the number of placements already seen on this page. The
					// array is stored in the map only when an entry was added.
					placeData.idx = array.size();
					array.append(placement, placeData.idx);
					aPageIndexMap.put(extraData.aSettings.pageIdentifier, array);
				}
			}

			// lastProvider becomes the container's no-fallback flag, so the last provider in the
			// chain never asks for a fallback.
			OutbrainBannerContainer bannerContainer = new OutbrainBannerContainer(context, lastProvider);
			bannerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			bannerContainer.requestAd(placeData);
			return bannerContainer;
		}
		return null;
	} // createView

	@Override
	protected boolean onRefreshAd(View view) {
		// Only single-ad containers are refreshed. The old data and view content are cleared and
		// the same root view is filled again when the new fetch returns. Multi-ad containers
		// report false.
		if (view instanceof OutbrainBannerContainer) {
			OutbrainBannerContainer container = (OutbrainBannerContainer) view;
			AdPlaceData placeData = container.aAdPlaceData;
			if (placeData != null && !placeData.multiAds) {
				container.aAdData = null;
				if (container.aOutbrainAdView != null) {
					container.aOutbrainAdView.setOutbrainAdData(null);
				}
				container.requestAd(placeData);
				return true;
			}
		}
		return false;
	} // onRefreshAd

	@Override
	protected void onDestroyAd(View view) {
		OutbrainBannerContainer container = findViewByClass(view, OutbrainBannerContainer.class);
		if (container != null) {
			container.destroyAd();
		}
	} // onDestroyAd

	/**
	 * Depth-first search that returns the view itself if it matches. Otherwise it scans children
	 * from last to first, so the last matching subtree wins.
	 */
	private static IOutbrainAdView findNativeAdView(View view) {
		if (view instanceof IOutbrainAdView) {
			return (IOutbrainAdView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			IOutbrainAdView iOutbrainAdView;
			for (int i = viewGroup.getChildCount() - 1; i >= 0; --i) {
				if ((iOutbrainAdView = findNativeAdView(viewGroup.getChildAt(i))) != null) {
					return iOutbrainAdView;
				}
			}
		}
		return null;
	} // findNativeAdView

	private Collection<IOutbrainAdView> findNativeAdViews(View view) {
		LinkedList<IOutbrainAdView> collection = new LinkedList<IOutbrainAdView>();
		findNativeAdView(view, collection);
		return collection;
	} // findNativeAdViews

	/**
	 * Collects every match in pre-order, visiting children from first to last; a matching view's
	 * own children are searched too.
	 */
	private void findNativeAdView(View view, Collection<IOutbrainAdView> collection) {
		if (view instanceof IOutbrainAdView) {
			collection.add((IOutbrainAdView) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			int n = viewGroup.getChildCount();
			for (int i = 0; i < n; ++i) {
				findNativeAdView(viewGroup.getChildAt(i), collection);
			}
		}
	} // findNativeAdView

	@Override
	/*package*/ boolean reusablePlacement(int placement, Object viewData) {
		// Placement 4 is never reusable for this provider; all other placements use the base rule.
		if (placement == 4) {
			return false;
		}
		return super.reusablePlacement(placement, viewData);
	} // reusablePlacement

	@Override
	protected void trackAdLoad(int placement, String placeId, Long timing) {
		if (sTrackingEnabled) {
			// Each track call is forwarded under the network name "outbrain" only while tracking
			// is enabled.
			AdsFactory.trackAdLoad("outbrain", placement, placeId, timing);
		}
	} // trackAdLoad

	@Override
	protected void trackAdFailed(int placement, String placeId, Long timing) {
		if (sTrackingEnabled) {
			AdsFactory.trackAdFailed("outbrain", placement, placeId, timing);
		}
	} // trackAdFailed

	@Override
	protected void trackAdLoaded(int placement, String placeId, Long value) {
		if (sTrackingEnabled) {
			AdsFactory.trackAdLoaded("outbrain", placement, placeId, value);
		}
	} // trackAdLoaded

	/**
	 * multiAds selects the multi-ad layout; idx is the position sent in the OBRequest.
	 */
	private static class AdPlaceData {
		boolean multiAds = false;
		String id;
		String url;
		int idx;
	} // class AdPlaceData

	/**
	 * Inner class, so it can reach the provider's tracking and fallbackView. It is also the
	 * listener for its own recommendation fetch.
	 */
	private class OutbrainBannerContainer extends AdsContainer implements RecommendationsListener {

		private static final String TAG = "OutbrainBannerContainer";
		
		/**
		 * Set by requestAd and read by both callbacks for the placement id, so requestAd must run
		 * before any callback.
		 */
		private AdPlaceData aAdPlaceData;
		private OutbrainAdData aAdData;
		/**
		 * True when this container's provider is the last one, which suppresses fallbackView.
		 */
		private boolean aNoFallbackAvailable;
		private IOutbrainAdView aOutbrainAdView;
		/**
		 * aRootView is the inflated layout attached to this container; aOutbrainAdView is the
		 * single ad view inside it, set only in single-ad mode.
		 */
		private View aRootView;
		
		OutbrainBannerContainer(Context context, boolean noFallbackAvailable) {
			super(context);
			aNoFallbackAvailable = noFallbackAvailable;
		} // OutbrainBannerContainer
		
		private void requestAd(AdPlaceData placeData) {
			aAdPlaceData = placeData;
			// In single-ad mode the root view is attached before the fetch, so the empty ad view
			// is present while loading; multi-ad mode builds its layout only on success.
			if (!placeData.multiAds) {
				createRootView();
			}

			OBRequest request = new OBRequest(placeData.url, placeData.idx, placeData.id);

			trackAdLoad(2, placeData.id, null);
			Outbrain.fetchRecommendations(request, this);
		} // requestAd
		
		private void destroyAd() {
			for (IOutbrainAdView anAdView : findNativeAdViews(this)) {
			}
		} // destroyAd

		/**
		 * Inflates at most once. The root is kept only if the layout contains an IOutbrainAdView;
		 * otherwise both fields stay null and a later success falls back.
		 */
		private void createRootView() {
			if (aRootView == null) {
				View view = LayoutInflater.from(getContext()).inflate(
						R.layout.outbrain_native_ad_view_listing, this, false);
				IOutbrainAdView nativeAd = findNativeAdView(view);
				if (nativeAd != null) {
					aRootView = view;
					aOutbrainAdView = nativeAd;
					addView(view, -1, view.getLayoutParams());
					
				} else {
					Log.e(TAG, "createRootView(), ERROR inflating outbrain_native_ad_view_listing!");
				}
			}
		} // createRootView

		@Override
		public void onOutbrainRecommendationsSuccess(
				final OBRecommendationsResponse outbrainResponse) {

			// The total recommendation count is also reported as the loaded value.
			final int size = outbrainResponse.getAll().size();

			final Context ctx = getContext();
			trackAdLoaded(2, aAdPlaceData.id, (long) size);
			// With no recommendations nothing is added; a fallback is requested unless this is the
			// last provider.
			if (size <= 0) {
				if (!aNoFallbackAvailable) {
					OutbrainAdsProvider.this.fallbackView(OutbrainBannerContainer.this);
				}
				return;
			}

			// The multi layout is used only with more than one recommendation; a multi placement
			// that gets a single result takes the single-ad path below.
			if (aAdPlaceData.multiAds && size > 1) {

				// Built only once, so a later success on the same container adds no further views.
				if (aRootView == null) {
					aRootView = LayoutInflater.from(ctx).inflate(R.layout.outbrain_native_ad_multi_view_container, this, false);
					View v = aRootView.findViewById(R.id.outbrain_disclosure_click_zone);
					// The disclosure zone is wired only when an about URL exists; the URL is read
					// again at click time.
					if ((v!= null) && (!TextUtils.isEmpty(Outbrain.getOutbrainAboutURL(ctx)))) {
						v.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View view) {
								AdsProvider.onLinkClicked(ctx, Outbrain.getOutbrainAboutURL(ctx));
							} // onClick
						});
					}
					ViewGroup container = (ViewGroup) aRootView.findViewById(R.id.outbrain_ad_container);
					if (container != null) {
						for(int i = 0; i < size; i++) {
							// When there are more than three recommendations and the resource flag
							// is on, items 1 and 2 share one row. Example with 5: item 0 alone,
							// items 1 and 2 in a row, then i++ and continue move on to item 3,
							// then item 4.
							if (size > 3 && ctx.getResources().getBoolean(R.bool.useDoubleAdOnRow) && i == 1) {
								LinearLayout.LayoutParams params;
								final ViewGroup rowView = (ViewGroup)LayoutInflater.from(ctx).inflate(R.layout.outbrain_native_ad_double_view_row, container, false);
								// 10 dp in pixels; for example, density 2.0 gives 20 px, applied
								// on the inner side of each half of the row.
								int marginPx = (int)(10 * ctx.getResources().getDisplayMetrics().density);
								for (int x = 0; x < 2; x++) {
									OBRecommendation recommendation = outbrainResponse.get(i + x);
									if (recommendation != null) {
										OutbrainAdData outbrainAdData = OutbrainAdData.buildFrom(recommendation);
										View nativeAdView = LayoutInflater.from(ctx).inflate(R.layout.outbrain_native_ad_multi_view, rowView, false);
										params = (LinearLayout.LayoutParams)nativeAdView.getLayoutParams();
										// Without inflated params, a full-width, wrap-height
										// default with weight 1 is used; the weight is forced to 1
										// either way so both halves share the row equally.
										if (params == null) {
											params = new LinearLayout.LayoutParams(
										        ViewGroup.LayoutParams.MATCH_PARENT,
										        ViewGroup.LayoutParams.WRAP_CONTENT,
										        1.0f
										    );
										}
										params.weight = 1.0f;
										if (x == 0) {
										    params.rightMargin = marginPx;
										} else {
										    params.leftMargin = marginPx;
										}
										nativeAdView.setLayoutParams(params);
										((IOutbrainAdView)nativeAdView).setOutbrainAdData(outbrainAdData);
										rowView.addView(nativeAdView);
									}
								}
								// The row is added only if at least one of its two recommendations
								// was present.
								if (rowView.getChildCount() > 0) {
									container.addView(rowView);	
								}
								
								i++;
								continue;
							}
							OBRecommendation recommendation = outbrainResponse.get(i);
							// Missing recommendations are skipped without leaving a gap.
							if (recommendation == null) {
								continue;
							}
							OutbrainAdData outbrainAdData = OutbrainAdData.buildFrom(recommendation);
							IOutbrainAdView nativeAdView = (IOutbrainAdView)LayoutInflater.from(ctx).inflate(R.layout.outbrain_native_ad_multi_view, container, false);
							nativeAdView.setOutbrainAdData(outbrainAdData);
							container.addView((View)nativeAdView);
						}
					}
					addView(aRootView, -1, aRootView.getLayoutParams());
				}

			} else {
				// Covers a multi placement that received a single recommendation, for which
				// requestAd did not build the root view.
				if (aRootView == null) {
					createRootView();
				}
				if (aOutbrainAdView != null) {
					// Only the first recommendation is shown; it is kept in aAdData.
					OutbrainAdData outbrainAdData = OutbrainAdData.buildFrom(outbrainResponse.get(0));
					aAdData = outbrainAdData;
					aOutbrainAdView.setOutbrainAdData(outbrainAdData);
				} else {
					Log.e(TAG, "Error creating outbrain ad view");
					// No ad view could be inflated, so the fallback is used unless this is the
					// last provider.
					if (!aNoFallbackAvailable) {
						OutbrainAdsProvider.this.fallbackView(OutbrainBannerContainer.this);
					}
				}
			}
		} // onOutbrainRecommendationsSuccess

		@Override
		public void onOutbrainRecommendationsFailure(Exception exception) {

			// Every fetch failure is tracked, whatever the exception.
			trackAdFailed(2, aAdPlaceData.id, null);

			if (!aNoFallbackAvailable) {
				// if we don't get any ad view, show the fallbackView if set.
				OutbrainAdsProvider.this.fallbackView(OutbrainBannerContainer.this);
			}
		} // onOutbrainRecommendationsFailure

	} // OutbrainBannerContainer

} // class OutbrainAdsProvider
