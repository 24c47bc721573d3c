// Stand-in for the SolteBex (MAdvertise) ad SDK: interstitial callbacks.
package com.soltebex.listener;

public interface MNGInterstitialListener {

	void interstitialDidLoad();

	void interstitialDidFail(Exception e);

	void interstitialDisappear();
}
