// Stand-in for the SolteBex (MAdvertise) ad SDK: initialization and ad requests. No ad network is
// reached; each request is answered on the main thread through the listener registered for it,
// with a plain ad made from the request (its placement id as title, a solid placeholder image).
package com.soltebex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.listener.MNGRefreshListener;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

public class SolteBexFactory {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private static boolean sInitialized;
	private static SolteBexSDKFactoryListener sFactoryListener;

	private final Context mContext;
	private String mPlacementId;
	private MNGBannerListener mBannerListener;
	private MNGNativeListener mNativeListener;
	private MNGInterstitialListener mInterstitialListener;

	public static void setDebugModeEnabled(boolean debug) {
		// the stand-in writes no debug output
	}

	public static void setSolteBexSDKFactoryListener(SolteBexSDKFactoryListener listener) {
		sFactoryListener = listener;
	}

	/**
	 * Succeeds at once for any app id; without one, the failure is reported to the listener.
	 */
	public static void initialize(Context context, String appId) {
		final SolteBexSDKFactoryListener listener = sFactoryListener;
		if (TextUtils.isEmpty(appId)) {
			if (listener != null) sHandler.post(() -> listener.onSolteBexSDKFactoryDidFailInitialization(new IllegalArgumentException("no app id")));
			return;
		}
		sInitialized = true;
		if (listener != null) sHandler.post(listener::onSolteBexSDKFactoryDidFinishInitializing);
	}

	public static boolean isInitialized() {
		return sInitialized;
	}

	public SolteBexFactory(Context context) {
		mContext = context;
	}

	public void setPlacementId(String placementId) {
		mPlacementId = placementId;
	}

	public void setTimeOut(int seconds) {
		// answers come at once, so no request times out
	}

	public void setBannerListener(MNGBannerListener listener) {
		mBannerListener = listener;
	}

	public void setRefreshListener(MNGRefreshListener listener) {
		// the stand-in's banners are never refreshed
	}

	public void setNativeListener(MNGNativeListener listener) {
		mNativeListener = listener;
	}

	public void setInterstitialListener(MNGInterstitialListener listener) {
		mInterstitialListener = listener;
	}

	private String title() {
		return "Anzeige " + (mPlacementId == null ? "" : mPlacementId);
	}

	public void loadBanner(final MNGFrame frame, final MNGPreference preference) {
		sHandler.post(() -> {
			final MNGBannerListener listener = mBannerListener;
			if (listener == null) return;
			if (!sInitialized) {
				listener.bannerDidFail(new IllegalStateException("not initialized"));
				return;
			}
			final TextView view = new TextView(mContext);
			view.setText(title());
			view.setGravity(Gravity.CENTER);
			view.setBackgroundColor(MNGNativeObject.PLACEHOLDER_COLOR);
			final int width = frame == null || frame.getWidth() <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(frame.getWidth());
			final int height = frame == null || frame.getHeight() <= 0 ? dp(50) : dp(frame.getHeight());
			view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
			listener.bannerDidLoad(view, 0);
		});
	}

	public void loadNative(final MNGPreference preference) {
		sHandler.post(() -> {
			final MNGNativeListener listener = mNativeListener;
			if (listener == null) return;
			if (!sInitialized) {
				listener.nativeObjectDidFail(new IllegalStateException("not initialized"));
				return;
			}
			listener.nativeObjectDidLoad(new MNGNativeObject(title(), preference == null ? null : preference.getKeyword()));
		});
	}

	public void loadInterstitial() {
		sHandler.post(() -> {
			final MNGInterstitialListener listener = mInterstitialListener;
			if (listener == null) return;
			if (sInitialized) listener.interstitialDidLoad();
			else listener.interstitialDidFail(new IllegalStateException("not initialized"));
		});
	}

	/**
	 * Drops the listeners, so answers still queued for this factory reach nobody.
	 */
	public void releaseMemory() {
		mBannerListener = null;
		mNativeListener = null;
		mInterstitialListener = null;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
	}
}
