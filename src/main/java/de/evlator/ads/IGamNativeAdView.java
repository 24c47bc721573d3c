package de.evlator.ads;

import android.view.View;
import android.widget.Button;

/**
 * A view that shows a Google Ad Manager native ad. The register getters name the views that carry
 * the ad's assets; null where the view has none.
 */
public interface IGamNativeAdView {

	void setNativeAdData(GamNativeAdData adData);

	void destroyAd();

	void pauseAd();

	void resumeAd();

	Button getCallToActionViewForRegister();

	View getBodyViewForRegister();

	View getHeadlineViewForRegister();

	View getImageViewForRegister();
}
