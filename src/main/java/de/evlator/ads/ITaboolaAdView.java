package de.evlator.ads;

/**
 * A view that shows one Taboola recommendation.
 */
public interface ITaboolaAdView {

	void setAdData(TaboolaAdData data);

	void resumeAd();

	void pauseAd();

	void destroyAd();
}
