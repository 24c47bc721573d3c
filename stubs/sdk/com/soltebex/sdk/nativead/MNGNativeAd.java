// Stand-in for the SolteBex (MAdvertise) ad SDK: the loaded native ad behind an MNGNativeObject.
package com.soltebex.sdk.nativead;

public class MNGNativeAd {

	private boolean mLoaded;

	public MNGNativeAd(boolean loaded) {
		mLoaded = loaded;
	}

	public boolean isAdLoaded() {
		return mLoaded;
	}

	public void destroy() {
		mLoaded = false;
	}
}
