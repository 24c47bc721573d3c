package de.evlator.klack.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.util.Log;

import java.util.List;

import evlator.klack.phone.R;

/**
 * View zum Abspielen des Website-Players per IMDb-ID. Die View wartet, bis sie
 * einmal Grösse bekommt, bis sie einmal neue HTML-Seite lädt.
 */
public class TrailerWebView extends WebView {
	/**
	 * Listener für Änderungen der Sichtbarkeit der Player-Bedienelemente
	 */
	public interface OnControlStateListener {
		public void onControlStateChanged(TrailerWebView aTrailerWebView, boolean isControlCurrentlyVisible);
	}

	private String aIMDbId;
	private String aPoster;
	private String aUrl;
	/**
	 * Non-null while a lookup is running, so setToPlayIMDdID starts at most one lookup at a time.
	 */
	private GAILookup aAdvertisementIdLookup;
	private String aAdvertisementId;
	/**
	 * Set once the lookup has finished, even with a null result, so a missing ID never triggers
	 * another lookup.
	 */
	private boolean aAdvertisementIdLookedUp;
	private OnControlStateListener aOnControlStateListener;
	/**
	 * Touches at or below this y coordinate are claimed by this view; see onSizeChanged.
	 */
	private float aTakeTouchMin;
	private View aFullScreenView;
	private android.webkit.WebChromeClient.CustomViewCallback aCustomViewCallback;
	/**
	 * True when aUrl still has to be loaded on the next draw; unload also sets it, so a later draw
	 * reloads the current URL.
	 */
	private boolean aTriggerLoading;

	public TrailerWebView(Context aContext) {
		this(aContext, null);
	}

	public TrailerWebView(Context aContext, AttributeSet aAttributeSet) {
		this(aContext, aAttributeSet, android.R.attr.webViewStyle);
	}

	public TrailerWebView(Context aContext, AttributeSet aAttributeSet, int aDefaultStylAttrId) {
		this(aContext, aAttributeSet, aDefaultStylAttrId, 0);
	}

	public TrailerWebView(Context aContext, AttributeSet aAttributeSet, int aDefaultStylAttrId, int aDefaultStylResId) {
		this(aContext, aAttributeSet, aDefaultStylAttrId, false);
	}

	public TrailerWebView(Context aContext, AttributeSet aAttributeSet, int aDefaultStylAttrId, boolean aIsPrivateBrowsing) {
		// Every other constructor ends here; the fields keep their defaults, so nothing is loaded
		// until a setter is called.
		super(aContext, aAttributeSet, aDefaultStylAttrId, aIsPrivateBrowsing);

		setBackgroundColor(0xFF000000);

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		getSettings().setJavaScriptEnabled(true);

		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient());
	}

	public String getToPlayIMDdID() {
		return aIMDbId;
	}

	/**
	 * Funktion zum Übergeben einer beliebigen vorkonfigurierten URL.<br>
	 * <br>
	 * <i>Akzeptiert es <code>null</code> als URL, verhält sich das WebView-Widget, als ob eine leere Seite
	 * geladen wird.</i>
	 * 
	 * @param aUrl Beliebige URL
	 * @param aPoster optionale URL zu einem Bildplakat
	 */
	public void setDirectTrailerUrl(String aUrl, String aPoster) {
		// An empty URL also clears the IMDb ID and poster, so a later setToPlayIMDdID with the
		// same ID is not skipped as unchanged.
		if (TextUtils.isEmpty(aUrl)) {
			aIMDbId = null;
			this.aPoster = null;
			this.aUrl = null;
		} else {
			this.aUrl = aUrl;
			this.aPoster = aPoster;
		}

		// The page loads at once only when the view is attached and laid out; otherwise the flag
		// defers the load to dispatchDraw, and invalidate requests that draw.
		if (this.aUrl == null) {
			unload();
		} else if (ViewCompat.isAttachedToWindow(this) && ViewCompat.isLaidOut(this)) {
			aTriggerLoading = false;
			OnControlStateListener aListener = aOnControlStateListener;
			if (aListener != null) aListener.onControlStateChanged(this, true);
			
			loadUrl(this.aUrl);
		} else {
			aTriggerLoading = true;
			invalidate();
		}
	}

	/**
	 * Funktion zum Starten des Abspielvorgangs (der Player wird initialisiert)
	 * <br>
	 * <i>Akzeptiert es <code>null</code> als IMDb-ID, verhält sich das WebView-Widget, als ob eine leere Seite
	 * geladen wird.</i>
	 * @param aIMDbId Optionale IMDb-ID oder <code>null</code>, wenn nichts abgespielt werden soll. 
	 * @param aPoster optionale URL zu einem Bildplakat
	 */
	public void setToPlayIMDdID(String aIMDbId, String aPoster) {
		// If both the ID and the poster are unchanged, the method returns without reloading.
		if (!TextUtils.equals(this.aIMDbId, aIMDbId) || !TextUtils.equals(this.aPoster, aPoster)) {
			this.aIMDbId = aIMDbId;
			this.aPoster = aPoster;

			if (TextUtils.isEmpty(aIMDbId)) {
				aUrl = null;
			} else {
				String aMask = getContext().getString(R.string.url_trailer);
				if (TextUtils.isEmpty(aMask)) {
					aUrl = null;
				} else {
					// Until the lookup has finished, this call stores the ID and poster but leaves
					// aUrl as it was and returns; GAILookup.onPostExecute calls this method again
					// with the latest stored values.
					if (aAdvertisementId == null && !aAdvertisementIdLookedUp) {
						if (aAdvertisementIdLookup == null) {
							aAdvertisementIdLookup = new GAILookup();
							aAdvertisementIdLookup.execute();
						}
						return;
					}
					
				    Uri.Builder aBuilder = Uri.parse(aMask).buildUpon();
				    // Parameters are appended to whatever the string resource holds: adfree is
				    // false only when trailer ads are enabled and there is no subscription, and
				    // optout is 0 when tracking is enabled and 1 otherwise.
				    aBuilder.appendQueryParameter("id", aIMDbId)
				    	.appendQueryParameter("adfree", (AdsFactory.willShowTrailerAds() && !AbstractApplication.hasSubscription(getContext())) ? "false" : "true")
				    	.appendQueryParameter("optout", AbstractApplication.isTrackingEnabled(getContext()) ? "0" : "1");
				    // did is added only when the lookup returned a non-empty ID.
				    if (!TextUtils.isEmpty(aAdvertisementId)) {
				    	aBuilder.appendQueryParameter("did", aAdvertisementId);
				    }
				    if (!TextUtils.isEmpty(aPoster)) {
				    	aBuilder.appendQueryParameter("poster", aPoster);
				    }
				    
					aUrl = aBuilder.toString();
				}
			}
		} else {
			return;
		}

		// The same load-or-defer decision as in setDirectTrailerUrl.
		if (aUrl == null) {
			unload();
		} else if (ViewCompat.isAttachedToWindow(this) && ViewCompat.isLaidOut(this)) {
			aTriggerLoading = false;
			OnControlStateListener aListener = aOnControlStateListener;
			if (aListener != null) aListener.onControlStateChanged(this, true);
			
			loadUrl(aUrl);
		} else {
			aTriggerLoading = true;
			invalidate();
		}
	}

	/**
	 * Listener setzen
	 * @param aOnControlStateListener Listener oder <code>null</code> für keinen Listener
	 */
	public void setOnControlStateListener(OnControlStateListener aOnControlStateListener) {
		this.aOnControlStateListener = aOnControlStateListener;
	}

	public void startPlay() {
		// Each of these three methods runs a script in the loaded page that does nothing if the
		// page defines no rmp object.
		loadUrl("javascript:(function(){if(typeof rmp!=='undefined'){rmp.play();}})();");
	}

	public void stopPlay() {
		loadUrl("javascript:(function(){if(typeof rmp!=='undefined'){rmp.stop();}})();");
	}

	public void pausePlay() {
		loadUrl("javascript:(function(){if(typeof rmp!=='undefined'){rmp.pause();}})();");
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// 40dpi/dp Bedienelement
		float aDensity = getResources().getDisplayMetrics().density;
		// Example: a height of 600 px at density 2.0 gives 600 - 80 = 520, so the bottom 40 dp
		// strip is claimed; views shorter than 40 dp clamp to 0, so the whole view is claimed.
		aTakeTouchMin = Math.max(0.0f, (float) h - aDensity * 40.0f);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int aAction = ev.getActionMasked();

		// A down event in the bottom strip keeps ancestor scroll containers from intercepting the
		// gesture and routes it to this view's own onTouchEvent.
		if (aAction == MotionEvent.ACTION_DOWN && ev.getY() >= aTakeTouchMin) {
			requestDisallowInterceptTouchEvent(true);
			
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Leaves fullscreen, blanks the page and sets aTriggerLoading, so the next draw reloads aUrl
	 * if one is set; while the flag is set, control messages posted from other threads are
	 * dropped.
	 */
	public void unload() {
		hideCustomView();
		loadUrl("about:blank");

		aTriggerLoading = true;
		OnControlStateListener aListener = aOnControlStateListener;
		if (aListener != null) aListener.onControlStateChanged(this, true);
	}
	
	@Override
	protected void dispatchDraw(Canvas aCanvas) {
		super.dispatchDraw(aCanvas);
		
		// Runs the loads that the setters and unload deferred; the flag is cleared first, so each
		// deferral loads only once.
		if (aTriggerLoading && aUrl != null) {
			aTriggerLoading = false;
			loadUrl(aUrl);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Resets on attach; because unload sets the flag, the first draw after attaching reloads
		// the current URL.
		unload();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching also blanks the page and leaves fullscreen; the next attach reloads the page
		// through the flag.
		unload();
		super.onDetachedFromWindow();
	}
	
	private void showCustomView(View aView, int aRequestedOrientation, android.webkit.WebChromeClient.CustomViewCallback aCallback) {
		// Any earlier fullscreen view is removed, and its callback notified, before the new view
		// is added.
		hideCustomView();

		View aRootView = getRootView();
		// If the root is not a ViewGroup, the view is neither shown nor remembered, so
		// hideCustomView later returns false.
		if (aRootView instanceof ViewGroup) {
			((ViewGroup)aRootView).addView(aView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			aFullScreenView = aView;
			aCustomViewCallback = aCallback;
			
			// Vollbild aktivieren. So sind keine Menuleiten und co. sichtbar.
			aView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION +
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN +
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION +
					View.SYSTEM_UI_FLAG_FULLSCREEN +
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Returns true only when a fullscreen view was showing; the fields are cleared before the
	 * callback runs, so an onHideCustomView call made from inside that callback finds nothing and
	 * returns false.
	 */
	public boolean hideCustomView() {
		View aCustomView = aFullScreenView;
		android.webkit.WebChromeClient.CustomViewCallback aCustomViewCallback = this.aCustomViewCallback;
		
		if (aCustomView == null) return false;

		this.aFullScreenView = null;
		this.aCustomViewCallback = null;

		// Weil relevant, auch hier nochmal die Parent-Referenz holen
		ViewParent aParent = aCustomView.getParent();
		
		if (aParent instanceof ViewGroup) {
			((ViewGroup)aParent).removeView(aCustomView);
		}

		if (aCustomViewCallback != null) {
			aCustomViewCallback.onCustomViewHidden();
		}

		return true;
	}

	/**
	 * Funktion für Eigenleben der JS-Bridge und Links
	 */
	private class WebViewClient extends android.webkit.WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			// Empty URLs and about:blank are left for the WebView to load itself.
			if (TextUtils.isEmpty(url)) return false;
			if ("about:blank".equals(url)) return false;

			if (url.startsWith("pit://")) {
				// JS-Bridge
				url = url.substring(6);
					
				if (url.equals("hideControls") || url.equals("showControls")) {
					final boolean aIsShow = url.equals("showControls");

					// Diese Meldungen treffen asynchron rein
					if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
						if (aOnControlStateListener != null) {
							aOnControlStateListener.onControlStateChanged(TrailerWebView.this, aIsShow);
						}
					} else {
						view.post(new Runnable() {
							@Override
							public void run() {
								if (!aTriggerLoading && aOnControlStateListener != null) {
									aOnControlStateListener.onControlStateChanged(TrailerWebView.this, aIsShow);
								}
							}
						});
					}
				}

				// egal ob gehandlet oder nicht, die Nachbarn sollen es nicht
				// mehr versuchen dürfen
				// weil zurückgegeben wird, dass es gehandelt wurde
				return true;
			}
			
			final Context aContext = view.getContext();
			
			// Ein Link, den wir an das Pakage Manager weiterleiten
			final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// This browser extra names this app as the source of the link.
			aIntent.putExtra("com.android.browser.application_id", aContext.getPackageName());

			try {
				// A matching broadcast receiver is tried first, then an activity; errors are
				// logged and fall through to the next step, and returning false lets the WebView
				// load the link itself.
				final List<ResolveInfo> aList = view.getContext().getPackageManager().queryBroadcastReceivers(aIntent, 0);
				if (aList != null && !aList.isEmpty()) {
					aContext.sendBroadcast(aIntent);
					return true;
				}
			} catch (Throwable e) {
				Log.e(this, e);
			}
			
			try {
				aContext.startActivity(aIntent);
				return true;
			} catch (Throwable e) {
				Log.e(this, e);
			}
			
			return false;
		}
	}

	/**
	 * Für das HTML5-Vollbild
	 */
	private class WebChromeClient extends android.webkit.WebChromeClient {

		@Override
		public void onHideCustomView() {
			hideCustomView();
		}

		@Override
		public void onShowCustomView(View aView, CustomViewCallback aCallback) {
			showCustomView(aView, 0, aCallback);
		}

		@Override
		public void onShowCustomView(View aView, int aRequestedOrientation, CustomViewCallback aCallback) {
			showCustomView(aView, aRequestedOrientation, aCallback);
		}
	}

	/**
	 * Fetches the advertising ID on a background thread; any failure yields null.
	 */
	private class GAILookup extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... aParams) {
			try {
				return AdvertisingIdClient.getAdvertisingIdInfo(getContext()).getId();
			} catch (Throwable t) {
				return null;
			}	
		}
		
		@Override
		protected void onPostExecute(String aResult) {
			// Runs on the main thread, so these fields are updated where the setters read them.
			aAdvertisementId = aResult;
			aAdvertisementIdLookedUp = true;
			aAdvertisementIdLookup = null;
			
			// setToPlayIMDdID erneut anstossen; die Werte werden zurückgesetzt,
			// damit der Vergleich auf unveränderte Werte nicht greift.
			final String aIMDbId = TrailerWebView.this.aIMDbId;
			final String aPoster = TrailerWebView.this.aPoster;
			TrailerWebView.this.aIMDbId = null;
			TrailerWebView.this.aPoster = null;
			// If the stored ID is empty, this call only unloads.
			setToPlayIMDdID(aIMDbId, aPoster);
		}
	}
}
