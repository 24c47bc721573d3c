package de.evlator.util;

import de.evlator.gong.ads.AdsExtraData;

/**
 * Entry point for the ad settings of a list or detail page.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * A new settings object for one page; every caller fills in its own page, view type and
	 * keywords, so the objects are never shared.
	 */
	public static AdsExtraData.Companion.Settings getAdsExtraDataSettings() {
		return new AdsExtraData.Companion.Settings();
	}
}
