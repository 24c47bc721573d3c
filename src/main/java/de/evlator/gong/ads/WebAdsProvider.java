/*
 * Provides ads as web pages: the placement's "l" URL gets the placement number as a query
 * parameter and is loaded into a transparent WebView without scroll bars. The provider is a
 * singleton registered with AdsFactory. Each WebView blanks itself when detached and is destroyed
 * shortly after.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import de.evlator.util.Helper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebAdsProvider extends AdsProvider {
	
	private static WebAdsProvider sInstance;

	private WebAdsProvider() {
	} // WebAdsProvider

	/**
	 * Register web provider
	 */
	public static void registerProvider() {
		// Creates the instance once; repeated calls register the same instance again.
		if(sInstance == null) {
			synchronized (WebAdsProvider.class) {
				if(sInstance == null) {
					sInstance = new WebAdsProvider();
				}
			}
		}
		AdsFactory.registerProvider(sInstance);
	} // registerProvider

	@Override
	protected View createView(Context context, int placement, Object viewData, AdsExtraData extraData, boolean lastProvider) {
		// viewData is the string from parseViewData. For example, a base URL with query a=1 at
		// placement 3 becomes the same URL with a=1&pos=3.
		String baseUrl = (String) viewData;
		Uri.Builder builder =  Uri.parse(baseUrl).buildUpon();
		
		HashMap<String, String> mapParams = new HashMap<String, String>();
		mapParams.put("pos", Integer.toString(placement));

		for (Map.Entry<String, String> kvp : mapParams.entrySet()) {
			builder.appendQueryParameter(kvp.getKey(), kvp.getValue());
		}

		// Construction errors are logged and yield no view; load errors are already caught in the
		// loadUrl override below.
		try {
			WebView webView = new WebView(context);
			webView.loadUrl(builder.toString());
			return webView;

		} catch (Throwable t) {
			Log.e("WebView", "exception caught while create the webview", t);
		}

		return null;
	} // createView

	@Override
	protected Object parseViewData(JSONObject[] listViewData) {
		// Reads "l" from the list of JSON objects and passes it through Helper.selectNotEmpty.
		return Helper.selectNotEmpty(getInheritString("l", listViewData));
	} // parseViewData

	private static class WebView extends de.evlator.gong.ui.WebView {

		public WebView(Context context) {
			super(context);
			setBackgroundColor(0x00000000);
			setHorizontalScrollBarEnabled(false);
			setVerticalScrollBarEnabled(false);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// The page is replaced with a blank one at once. The WebView itself is destroyed 250
			// ms later, and any error from destroy is only logged.
			loadUrl("about:blank");

			postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						destroy();
						
					} catch (Throwable t) {
						Log.e("WebView", "exception caught while destroy the webview", t);
					}
				}
			}, 250L);
		}

		@Override
		public void loadUrl(String url) {
			try {
				super.loadUrl(url);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
} // class WebAdsProvider
