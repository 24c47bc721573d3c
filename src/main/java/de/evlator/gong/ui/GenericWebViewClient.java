package de.evlator.gong.ui;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The one WebViewClient of the app's web views. Links of the form pit://command?parameters come from the
 * app's own web pages (PIT) and are handed to the registered AbstractPITCallback; page events are reported
 * to it too.
 */
public class GenericWebViewClient extends WebViewClient {

	static final String PIT_SCHEME = "pit://";

	/**
	 * What the app does for the PIT pages: each method returns true when it handled the call.
	 */
	public abstract static class AbstractPITCallback {

		public abstract boolean onShowDetails(Context context, WebView view, long id);

		public abstract boolean onShowDetails(Context context, WebView view, long id, int time);

		public abstract boolean onShowRepetition(Context context, WebView view, long repetitionId);

		public abstract void onStatusText(Context context, WebView view, String status);

		public abstract boolean onClose(Context context, WebView view);

		public abstract String getAppVersion(Context context);

		public abstract boolean onShare(Context context, WebView view, String id, String title, String text, String channelName, String imageUrl, String longUrl, String shortUrl);

		public abstract void onPageLoaded(Context context, WebView view);

		public abstract void onScaleChanged(Context context, WebView view, float oldScale, float newScale);

		public abstract void onSizeChanged(Context context, WebView view, int width, int height, int oldWidth, int oldHeight);

		public abstract boolean onShowView(Context context, WebView view, String viewName);

		public abstract boolean onReceivedError(Context context, WebView view, int errorCode, String description, String failingUrl);

		/**
		 * Dispatches a PIT call, the part of a pit:// link after the scheme: "details?id=1&amp;time=2",
		 * "repetition?id=1", "status?text=...", "close", "share?id=&amp;title=&amp;text=&amp;channel=&amp;image=&amp;longUrl=&amp;shortUrl=",
		 * "view?name=...".
		 *
		 * @return true when the call was known and handled
		 */
		public boolean onPITUrl(Context context, WebView view, String call) {
			if (call == null) {
				return false;
			}
			// The scheme is put back so Uri reads the command as the host and the rest as the
			// query; e.g. "repetition?id=7" gives host "repetition" with id "7".
			final Uri uri = Uri.parse("pit://" + call);
			final String command = uri.getHost();
			if (command == null) {
				return false;
			}
			switch (command) {
				case "details": {
					final long id = parseLong(uri.getQueryParameter("id"));
					// A missing, unparsable or non-positive id rejects the call; e.g. id=abc
					// parses to -1 and returns false.
					if (id <= 0) {
						return false;
					}
					// Time is optional: "details?id=42" yields -1 and time=0 yields 0, so both use
					// the one-argument overload, while time=5 picks the two-argument one.
					final int time = (int) parseLong(uri.getQueryParameter("time"));
					return time > 0 ? onShowDetails(context, view, id, time) : onShowDetails(context, view, id);
				}
				case "repetition": {
					final long id = parseLong(uri.getQueryParameter("id"));
					// Short-circuits, so onShowRepetition is never called for an id of 0 or less.
					return id > 0 && onShowRepetition(context, view, id);
				}
				case "status":
					// An absent text parameter is passed on as null, and a status call always
					// counts as handled.
					onStatusText(context, view, uri.getQueryParameter("text"));
					return true;
				case "close":
					return onClose(context, view);
				case "share":
					return onShare(context, view, uri.getQueryParameter("id"), uri.getQueryParameter("title"),
							uri.getQueryParameter("text"), uri.getQueryParameter("channel"), uri.getQueryParameter("image"),
							uri.getQueryParameter("longUrl"), uri.getQueryParameter("shortUrl"));
				case "view":
					return onShowView(context, view, uri.getQueryParameter("name"));
				default:
					return false;
			}
		}

		private static long parseLong(String value) {
			try {
				// Trims before parsing, so " 42" reads as 42; null and non-numeric text both map
				// to -1, which the callers treat as invalid.
				return value == null ? -1L : Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				return -1L;
			}
		}
	}

	private static GenericWebViewClient sInstance;

	private AbstractPITCallback mPITCallback;

	/**
	 * Synchronized so two threads cannot create two instances, which would split the callback
	 * between them.
	 */
	public static synchronized GenericWebViewClient getInstance() {
		if (sInstance == null) {
			sInstance = new GenericWebViewClient();
		}
		return sInstance;
	}

	public void setPITCallback(AbstractPITCallback callback) {
		mPITCallback = callback;
	}

	public AbstractPITCallback getPITCallback() {
		return mPITCallback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(PIT_SCHEME)) {
			// A PIT link never loads as a page, handled or not.
			if (mPITCallback != null) {
				mPITCallback.onPITUrl(view.getContext(), view, url.substring(PIT_SCHEME.length()));
			}
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mPITCallback != null) {
			mPITCallback.onPageLoaded(view.getContext(), view);
		}
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
		if (mPITCallback != null) {
			mPITCallback.onScaleChanged(view.getContext(), view, oldScale, newScale);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The default error handling of super runs only when no callback is set or the callback
		// returns false.
		if (mPITCallback == null || !mPITCallback.onReceivedError(view.getContext(), view, errorCode, description, failingUrl)) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
