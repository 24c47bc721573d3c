// Stand-in for the Google Mobile Ads SDK: events of a full-screen ad; each has an empty default.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	public void onAdShowedFullScreenContent() {
	}

	public void onAdDismissedFullScreenContent() {
	}
}
