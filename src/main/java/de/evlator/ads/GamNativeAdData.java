/*
 * Wraps one loaded NativeAd and copies its headline, body, first image url and icon url into
 * fields when built, so the getters never read the ad again. Only destroy() touches the wrapped ad
 * after that.
 */
package de.evlator.ads;

import android.net.Uri;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * The assets of one loaded Google Ad Manager native ad, read once when it arrives.
 */
public final class GamNativeAdData implements INativeAdData {

	private final NativeAd aNativeAd;
	private final String aTitle;
	private final String aBody;
	private final String aImageUrl;
	private final String aIconUrl;

	private GamNativeAdData(final NativeAd pNativeAd) {
		aNativeAd = pNativeAd;
		// trim() turns blank text into null, so "  " gives null and " Sale " gives "Sale".
		aTitle = trim(pNativeAd.getHeadline());
		aBody = trim(pNativeAd.getBody());
		final List<NativeAd.Image> images = pNativeAd.getImages();
		// The first image is the ad's main image; further ones are not shown.
		aImageUrl = images == null || images.isEmpty() ? null : toUrl(images.get(0));
		// toUrl() gives null both for a missing icon and for an icon without a uri.
		aIconUrl = toUrl(pNativeAd.getIcon());
	}

	static GamNativeAdData buildFrom(final NativeAd pNativeAd) {
		return new GamNativeAdData(pNativeAd);
	}

	@Override
	public String getAdTitle() {
		return aTitle;
	}

	@Override
	public String getAdBody() {
		return aBody;
	}

	public String getImageUrl() {
		return aImageUrl;
	}

	public String getIconUrl() {
		return aIconUrl;
	}

	/**
	 * Releases the wrapped ad. The copied strings stay readable afterwards because they are plain
	 * fields.
	 */
	void destroy() {
		aNativeAd.destroy();
	}

	private static String toUrl(final NativeAd.Image pImage) {
		final Uri uri = pImage == null ? null : pImage.getUri();
		return uri == null ? null : uri.toString();
	}

	private static String trim(final String pText) {
		if (pText == null) return null;
		final String trimmed = pText.trim();
		return trimmed.length() == 0 ? null : trimmed;
	}
}
