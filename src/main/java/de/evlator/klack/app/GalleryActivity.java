/*
 * Shows a pageable gallery of images for one broadcast. onCreate puts a GalleryAdapter, set up
 * with ad settings, into the layout's AdapterView. onRefresh either applies a URL list cached in
 * the activity's own Intent or starts a GalleryLoadTask to fetch the list. The task joins each
 * image name to a base path, inserts ad markers when the list is long enough, stores the result in
 * the Intent and calls doRefresh, so the next onRefresh takes the cached branch. The selected page
 * index is kept in the Intent too, so a refresh restores it, and onShowText keeps the secondary
 * title in step.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.app.AbstractEPGActivity;
import de.evlator.gong.model.AbstractAppConfig;
import de.evlator.httpx.HttpClientTask;
import de.evlator.io.StreamUtil;
import de.evlator.klack.model.GalleryAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.net.http.HttpClient;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlator.klack.phone.R;

public class GalleryActivity extends AbstractActivity {

	/**
	 * Marker put into the URL list in place of an image at each ad slot, so ads and images share
	 * one list.
	 */
	public static final String AD_URL_INDICATOR = "pit://ad";

	private static final String EXTRA_GALLERY_ID = "id";
	/**
	 * Both cache extras are written only onto this activity's own Intent, never by callers, and
	 * they persist across refreshes.
	 */
	private static final String EXTRA_GALLERY_CACHE_URLS = "_urls";
	private static final String EXTRA_GALLERY_CACHE_POSITION = "_position";

	/**
	 * Only the broadcast id is set, so the cache extras are absent and the first refresh loads
	 * from the network.
	 */
	public static void startActivity(final Context pContext, final long pId) {
		final Intent BROADCASTIMAGEACTIVITY = AbstractActivity.createIntent(pContext, GalleryActivity.class);
		BROADCASTIMAGEACTIVITY.putExtra(EXTRA_GALLERY_ID, pId);

		pContext.startActivity(BROADCASTIMAGEACTIVITY);
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		setupLayout(R.layout.navigation_top_details, R.layout.mainframe_gallery);

		setPrimaryTitle("Bilder");
		setNavigationItemSelected(getCurrentKlackView(), true, true);

		final AdapterView<Adapter> aAdapterView = (AdapterView<Adapter>)ViewUtil.findViewByClass(getOnScreen(R.layout.mainframe_gallery), AdapterView.class);

		// View type 512 here matches the 512 passed to AdsFactory.hasAdViewAtPosition in onFinish.
		final AdsExtraData.Companion.Settings aSettings = new AdsExtraData.Companion.Settings();
		aSettings.setKeywordsDefault(new ArrayList<>());
		aSettings.getKeywordsDefault().add("page");
		aSettings.getKeywordsDefault().add("gallery");
		aSettings.setPosition(0);
		aSettings.setViewType(512);

		final GalleryAdapter aGalleryAdapter = new GalleryAdapter();
		aGalleryAdapter.setAdsExtraData(new AdsExtraData(aSettings));

		aAdapterView.setAdapter(aGalleryAdapter);
		// Each selection change records the position in the Intent and updates the page counter in
		// the title.
		aAdapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> pParent, final View pView, final int pPosition, final long pId) {
				onImagePageSelected(pParent, pView, pPosition, pId);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> pParent) {
			}
		});
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final Intent BROADCASTIMAGEACTIVITY = getIntent();
		final String[] CACHED_URLS = BROADCASTIMAGEACTIVITY.getStringArrayExtra(EXTRA_GALLERY_CACHE_URLS);

		// The cached branch runs after the load task stored its list and called doRefresh; it
		// restores the last page (default 0) and returns before any new request is made.
		if (CACHED_URLS != null) {
			final AdapterView<Adapter> aAdapterView = (AdapterView<Adapter>)ViewUtil.findViewByClass(getOnScreen(R.layout.mainframe_gallery), AdapterView.class);

			if (aAdapterView != null) {
				((GalleryAdapter)aAdapterView.getAdapter()).setUrls(CACHED_URLS);
				aAdapterView.setSelection(BROADCASTIMAGEACTIVITY.getIntExtra(EXTRA_GALLERY_CACHE_POSITION, 0));

				onShowText(false);
			}

			return;
		}

		onShowText(true);

		// If the session has no data URL, the formatted user-agent URL with an empty argument is
		// used instead.
		final String BASE_URL = Helper.selectNotEmpty(Session.getInstance().getDataRequestUrl(),
				getString(de.gong.base.R.string.user_agent_url_format, ""));
		final String PATH = getString(de.gong.base.R.string.user_agent_uri_broadcastimages);
		// Example: id 42 yields data={"broadcastId":42}; a missing extra sends -1.
		final Map<String, String> PARAMS =
				Helper.toMap(
						"data",
						"{\"broadcastId\":" + BROADCASTIMAGEACTIVITY.getLongExtra(EXTRA_GALLERY_ID, -1) + "}");
		final String CLIENT_ID = Session.getInstance().getDataRequestUrlQS();
		final String URL = Helper.formatUrl(BASE_URL, PATH, PARAMS, CLIENT_ID);

		new GalleryLoadTask(URL).execute(HttpClient.FLAG_FORK | HttpClient.FLAG_ADD_DEVICE_INFO);
	}

	private class GalleryLoadTask extends HttpClientTask {
		GalleryLoadTask(final String pUrl) {
			taskUrl = pUrl;
		}

		@Override
		public URL getUrl() throws MalformedURLException {
			return new URL(taskUrl);
		}

		/**
		 * Expects {"path": ..., "images": [...]}; a missing key or a non-string entry makes
		 * org.json throw JSONException, rethrown as IOException. Each entry is prefixed with path,
		 * e.g. "/img/" and "a.jpg" give "/img/a.jpg". mUrls is assigned only after every entry is
		 * processed.
		 */
		@Override
		public void onProcess(final InputStream pStream) throws IOException {
			try {
				final JSONObject JSON = new JSONObject(StreamUtil.getContent(pStream));
				final String PATH = JSON.getString("path");
				final JSONArray IMAGES;

				if ((PATH != null) && ((IMAGES = JSON.getJSONArray("images")) != null)) {
					final String[] URLS = new String[IMAGES.length()];

					for (int i = 0, N = URLS.length; i < N; i++) {
						final String URL = IMAGES.getString(i);

						if (URL != null) {
							URLS[i] = PATH + URL;
						} else {
							// A null entry drops the whole list, so mUrls stays null and onFinish
							// reports failure.
							return;
						}
					}

					mUrls = URLS;
				}
			} catch (final JSONException pExec) {
				Log.e(this, pExec);

				throw new IOException();
			}
		}

		@Override
		protected void onFailure(final int pState, final int pCode, final Throwable pError) {
			// Posted with runOnUiThread because onFinish also calls this, and the message must
			// touch views on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setShortMessage("Es ist ein Fehler beim Laden der Bilderliste aufgetreten.");
				}
			});
		}

		@Override
		public void onFinish() {
			// State 7, no list or an empty list all end in the same failure message; the -1 codes
			// come from this call, not from HTTP.
			if (7 == getState() || mUrls == null || mUrls.length == 0) {
				onFailure(-1, -1, null);
				return;
			}

			// Markers are checked by original image index and placed before that image. Example: 5
			// images with an ad at index 2 give [u0, u1, AD, u2, u3, u4], 6 entries.
			if (mUrls.length >= AbstractAppConfig.getMinGallerySizeToShowAd()) {
				final ArrayList<String> aUrls = new ArrayList<String>();
				for (int i = 0; i < mUrls.length; i++) {
					if (AdsFactory.hasAdViewAtPosition(i, 512)) {
						aUrls.add(AD_URL_INDICATOR);
					}
					aUrls.add(mUrls[i]);
				}
				mUrls = aUrls.toArray(new String[0]);
			}

			// Caching the list before doRefresh is what makes the following onRefresh show it
			// instead of loading again.
			final Intent BROADCASTIMAGEACTIVITY = getIntent();
			BROADCASTIMAGEACTIVITY.putExtra(EXTRA_GALLERY_CACHE_URLS, mUrls);

			AbstractEPGActivity.clearShortMessage(BROADCASTIMAGEACTIVITY);
			doRefresh();
		}

		/**
		 * taskUrl is set by the constructor; mUrls is filled by onProcess and then reshaped and
		 * read by onFinish.
		 */
		private String taskUrl = null;
		private String[] mUrls = null;
	}

	/**
	 * Stores the position so a later refresh can restore the same page.
	 */
	public void onImagePageSelected(final AdapterView<?> pParent, final View pView, final int pPosition, final long pId) {
		final Intent aIntent = getIntent();
		aIntent.putExtra(EXTRA_GALLERY_CACHE_POSITION, pPosition);

		onShowText(false);
	}

	/**
	 * With false, the title gets the 1-based selection and the item count, e.g. selection 0 of 10
	 * items gives "1" and "10". If no AdapterView is found under the main frame, the title is left
	 * unchanged.
	 */
	protected void onShowText(final boolean pLoading) {
		if (pLoading) {
			setSecondaryTitle(R.string.navigation_filter_broadcast_images_loading);
		} else {
			final AdapterView<Adapter> aAdapterView = (AdapterView<Adapter>)ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);
			if (aAdapterView != null) {
				setSecondaryTitle(getString(R.string.navigation_filter_broadcast_images,
						String.valueOf(aAdapterView.getSelectedItemPosition() + 1),
						String.valueOf(aAdapterView.getCount())));
			}
		}

	}

}
