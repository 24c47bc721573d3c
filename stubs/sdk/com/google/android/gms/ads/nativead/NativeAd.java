// Stand-in for the Google Mobile Ads SDK: a loaded native ad's assets.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import java.util.List;

public abstract class NativeAd {

	public interface OnNativeAdLoadedListener {

		void onNativeAdLoaded(NativeAd nativeAd);
	}

	public abstract static class Image {

		public abstract Uri getUri();
	}

	public abstract String getHeadline();

	public abstract String getBody();

	public abstract Image getIcon();

	public abstract List<Image> getImages();

	public abstract void destroy();
}
