package de.evlator.ads;

import android.content.Context;
import android.view.View;

/**
 * Builds the app's own ads (content the app shows in an ad slot) for CustomAdsProvider.
 */
public interface ICustomAdFactory {

	/**
	 * @return the ad view, or null when the settings give nothing to show
	 */
	View createAd(Context ctx, CustomAdSettings settings);

	void onPause(View adView);

	void onResume(View adView);

	void onRefresh(Context ctx, View adView);

	void onDestroy(View adView);
}
