package de.evlator.gong.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's web view: JavaScript on, links through GenericWebViewClient (so PIT links of the app's pages
 * work), size changes reported to the PIT callback. The static helpers act on the web views in a view tree.
 */
public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		this(context, null);
	}

	public WebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(GenericWebViewClient.getInstance());
	}

	/**
	 * The page script is told about size changes only while a web page (http or https) is shown.
	 */
	public boolean isPITOnResizeEventEnabled() {
		final String url = getUrl();
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		final GenericWebViewClient.AbstractPITCallback callback = GenericWebViewClient.getInstance().getPITCallback();
		if (callback != null) {
			callback.onSizeChanged(getContext(), this, w, h, ow, oh);
		}
	}

	/**
	 * Loads the url in the first web view of the tree (any web view, not only this class), with the subscription
	 * hint.
	 *
	 * @return false when the tree holds no web view
	 */
	public static boolean loadUrl(View view, String url) {
		final android.webkit.WebView webView = findFirst(view);
		if (webView == null) {
			return false;
		}
		load(webView, url, true);
		return true;
	}

	/**
	 * @param subscriptionHint for a web page, tell the server with ads=0 that the user has a subscription
	 */
	public static void loadUrl(WebView webView, String url, boolean subscriptionHint) {
		load(webView, url, subscriptionHint);
	}

	private static void load(android.webkit.WebView webView, String url, boolean subscriptionHint) {
		if (subscriptionHint && url != null && (url.startsWith("http://") || url.startsWith("https://"))
				&& AbstractApplication.hasSubscription(webView.getContext())) {
			url = Uri.parse(url).buildUpon().appendQueryParameter("ads", "0").build().toString();
		}
		webView.loadUrl(url);
	}

	private static android.webkit.WebView findFirst(View view) {
		if (view instanceof android.webkit.WebView) {
			return (android.webkit.WebView) view;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				final android.webkit.WebView found = findFirst(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Stops loading in the view, if it is a web view, and with recursive in all web views below it.
	 */
	public static void stopLoading(View view, boolean recursive) {
		if (view instanceof android.webkit.WebView) {
			((android.webkit.WebView) view).stopLoading();
		}
		if (recursive && view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				stopLoading(group.getChildAt(i), true);
			}
		}
	}

	public static List<WebView> getWebViews(ViewGroup root) {
		return collect(root, new ArrayList<>());
	}

	private static List<WebView> collect(View view, List<WebView> into) {
		if (view instanceof WebView) {
			into.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), into);
			}
		}
		return into;
	}

	/**
	 * Drops the web views' shared cache (pages and images), for example when the user's session ends.
	 */
	public static void clearCache(Context context) {
		final android.webkit.WebView webView = new android.webkit.WebView(context);
		webView.clearCache(true);
		webView.destroy();
	}
}
