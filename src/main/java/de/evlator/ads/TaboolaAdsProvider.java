/*
 * Fills listing slots with Taboola recommendations fetched over HTTP. parseGeneralData keeps the
 * about url shared by all slots, and parseViewData turns the inherited url and placement name into
 * a Placement. createView returns a TaboolaContainer that runs fetch on the provider's single
 * worker thread and posts the result back to the main thread. There the listing layout is inflated
 * and the recommendation is handed to its ITaboolaAdView. The lifecycle hooks find that container
 * or view inside the view the factory hands back.
 */
package de.evlator.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.ads.AdsProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taboola recommendations in listing slots. A placement is claimed by a recommendations url
 * ("taboola_url") and a placement name ("taboola_placement"); the reply's first entry of "list"
 * is shown in the app's layout "taboola_native_ad_view_listing", which holds an
 * {@link ITaboolaAdView}. The general "taboola_about_url" is the page behind the Taboola label.
 */
public final class TaboolaAdsProvider extends AdsProvider {

	private static final String TAG = "TaboolaAdsProvider";

	private static final String SERVICE = "taboola";

	static final String PROP_URL = "taboola_url";
	static final String PROP_PLACEMENT = "taboola_placement";
	static final String PROP_ABOUT_URL = "taboola_about_url";

	static final String LAYOUT_LISTING = "taboola_native_ad_view_listing";

	/**
	 * Applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT_MS = 15000;

	private static TaboolaAdsProvider sInstance;

	private static boolean sTracking = true;

	/**
	 * One worker for every container of this provider, so fetches run one after another and a slow
	 * reply delays the rest.
	 */
	private final ExecutorService aExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Results are posted here so container fields and views are only changed on the main thread.
	 */
	private final Handler aHandler = new Handler(Looper.getMainLooper());

	/**
	 * Read by fetch on the worker thread and copied into each recommendation. It is null when the
	 * general data has no value.
	 */
	private String aAboutUrl;

	private TaboolaAdsProvider() {
	}

	public static void registerProvider() {
		if (sInstance == null) {
			synchronized (TaboolaAdsProvider.class) {
				if (sInstance == null) {
					sInstance = new TaboolaAdsProvider();
				}
			}
		}
		AdsFactory.registerProvider(sInstance);
	}

	public static void setTracking(final boolean pEnabled) {
		sTracking = pEnabled;
	}

	@Override
	protected void parseGeneralData(final JSONObject pJSON) {
		// Utils.optString trims the value and turns a blank or missing one into null.
		aAboutUrl = optString(pJSON, PROP_ABOUT_URL);
	}

	@Override
	protected Object parseViewData(final JSONObject... pJSONs) {
		final String url = getInheritString(PROP_URL, pJSONs);
		final String placement = getInheritString(PROP_PLACEMENT, pJSONs);
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(placement)) return null;
		// Both strings are known to be non-empty here, which Placement.equals relies on.
		return new Placement(url, placement);
	}

	@Override
	protected View createView(final Context pContext, final int pPosition, final Object pViewData, final AdsExtraData pExtraData, final boolean pNoFallbackAvailable) {
		final int layout = Utils.getLayout(pContext, LAYOUT_LISTING);
		if (layout == 0) {
			Log.e(TAG, "no layout " + LAYOUT_LISTING);
			return null;
		}
		final TaboolaContainer container = new TaboolaContainer(pContext, (Placement) pViewData, pPosition, layout, pNoFallbackAvailable);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		container.load();
		return container;
	}

	@Override
	protected boolean onRefreshAd(final View pView) {
		final TaboolaContainer container = Utils.findView(pView, TaboolaContainer.class);
		// False when no container is found or a fetch is still running.
		return container != null && container.load();
	}

	@Override
	protected void onResumeAd(final View pView) {
		final ITaboolaAdView adView = Utils.findView(pView, ITaboolaAdView.class);
		if (adView != null) adView.resumeAd();
	}

	@Override
	protected void onPauseAd(final View pView) {
		final ITaboolaAdView adView = Utils.findView(pView, ITaboolaAdView.class);
		if (adView != null) adView.pauseAd();
	}

	@Override
	protected void onDestroyAd(final View pView) {
		final TaboolaContainer container = Utils.findView(pView, TaboolaContainer.class);
		if (container != null) container.destroy();
	}

	@Override
	protected void trackAdLoad(final int pViewType, final String pName, final Long pPosition) {
		if (sTracking) AdsFactory.trackAdLoad(SERVICE, pViewType, pName, pPosition);
	}

	@Override
	protected void trackAdLoaded(final int pViewType, final String pName, final Long pPosition) {
		if (sTracking) AdsFactory.trackAdLoaded(SERVICE, pViewType, pName, pPosition);
	}

	@Override
	protected void trackAdFailed(final int pViewType, final String pName, final Long pPosition) {
		if (sTracking) AdsFactory.trackAdFailed(SERVICE, pViewType, pName, pPosition);
	}

	/**
	 * Fetches one recommendation for the placement; null when the reply holds none.
	 */
	private TaboolaAdData fetch(final Placement pPlacement) throws Exception {
		// For placement "Feed", the query gains placement.name=Feed and placement.rec-count=1, so
		// only one recommendation is asked for.
		final Uri uri = Uri.parse(pPlacement.url).buildUpon()
				.appendQueryParameter("placement.name", pPlacement.name)
				.appendQueryParameter("placement.rec-count", "1")
				.build();
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			// Any status other than 200 counts as no recommendation, just like an empty reply.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				// read() returns -1 at the end of the stream, which stops the loop.
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			}
			// A reply without "list" gives null. Malformed JSON throws here, and load's worker
			// catches it.
			final JSONArray list = new JSONObject(out.toString("UTF-8")).optJSONArray("list");
			// Only the first entry is used. fromJson gives null for a missing entry or one without
			// a name or url.
			return list == null ? null : TaboolaAdData.fromJson(list.optJSONObject(0), aAboutUrl);
		} finally {
			// Runs on every path, including the early return on a non-200 status.
			connection.disconnect();
		}
	}

	private static final class Placement {

		final String url;
		final String name;

		Placement(final String pUrl, final String pName) {
			url = pUrl;
			name = pName;
		}

		@Override
		public boolean equals(final Object pOther) {
			// No null checks are needed, because parseViewData only builds a Placement from
			// non-empty strings.
			return pOther instanceof Placement && url.equals(((Placement) pOther).url) && name.equals(((Placement) pOther).name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(url, name);
		}

		@Override
		public String toString() {
			return name + "@" + url;
		}
	}

	/**
	 * Holds one ad slot: fetches off the main thread, inflates the listing layout on the first
	 * recommendation and hands each one to its {@link ITaboolaAdView}. Only one fetch runs at a
	 * time; a fetch that ends after destroy() is dropped.
	 */
	private final class TaboolaContainer extends FrameLayout {

		private final Placement aPlacement;
		private final long aPosition;
		private final int aLayout;
		private final boolean aNoFallbackAvailable;

		/**
		 * Set by load() and cleared by onResult or destroy(). While true, refreshes are refused.
		 */
		private boolean aPending;
		private ITaboolaAdView aAdView;
		private TaboolaAdData aData;

		TaboolaContainer(final Context pContext, final Placement pPlacement, final int pPosition, final int pLayout, final boolean pNoFallbackAvailable) {
			super(pContext);
			aPlacement = pPlacement;
			aPosition = pPosition;
			aLayout = pLayout;
			aNoFallbackAvailable = pNoFallbackAvailable;
		}

		boolean load() {
			if (aPending) return false;
			aPending = true;
			trackAdLoad(AdsFactory.AD_TYPE_NATIVE, aPlacement.name, aPosition);
			// Catching Throwable turns any failure, including a malformed reply, into a null
			// result posted like any other.
			aExecutor.execute(() -> {
				TaboolaAdData data;
				try {
					data = fetch(aPlacement);
				} catch (Throwable t) {
					Log.w(TAG, "fetch failed for " + aPlacement, t);
					data = null;
				}
				final TaboolaAdData result = data;
				aHandler.post(() -> onResult(result));
			});
			return true;
		}

		private void onResult(final TaboolaAdData pData) {
			// A result arriving after destroy() is ignored.
			if (!aPending) return;
			aPending = false;

			if (pData == null) {
				trackAdFailed(AdsFactory.AD_TYPE_NATIVE, aPlacement.name, aPosition);
				// A slot that already shows a recommendation keeps it.
				if (aData == null && !aNoFallbackAvailable) fallbackView(this);
				return;
			}

			trackAdLoaded(AdsFactory.AD_TYPE_NATIVE, aPlacement.name, aPosition);
			if (aAdView == null) {
				final View root = LayoutInflater.from(getContext()).inflate(aLayout, this, false);
				aAdView = Utils.findView(root, ITaboolaAdView.class);
				if (aAdView == null) {
					Log.e(TAG, LAYOUT_LISTING + " holds no ITaboolaAdView");
					// Unlike a Google ad, the plain data needs no release before falling back.
					if (!aNoFallbackAvailable) fallbackView(this);
					return;
				}
				addView(root);
			}
			// The previous recommendation is plain data, so replacing it needs no clean-up.
			aData = pData;
			aAdView.setAdData(pData);
		}

		void destroy() {
			// Any fetch still running finds the flag cleared and its result is dropped in
			// onResult.
			aPending = false;
			aData = null;
			if (aAdView != null) {
				aAdView.setAdData(null);
				aAdView.destroyAd();
			}
		}
	}
}
