package de.evlator.ads;

/**
 * One custom ad placement from the ads configuration: which ad and where its content comes from.
 */
public final class CustomAdSettings {

	public final String adId;
	public final String dataUrl;

	public CustomAdSettings(final String pAdId, final String pDataUrl) {
		adId = pAdId;
		dataUrl = pDataUrl;
	}

	/**
	 * Equal settings stand for the same ad, which lets the factory treat their placements as one.
	 */
	@Override
	public boolean equals(final Object pOther) {
		if (pOther == this) return true;
		if (!(pOther instanceof CustomAdSettings)) return false;
		final CustomAdSettings other = (CustomAdSettings) pOther;
		return java.util.Objects.equals(adId, other.adId) && java.util.Objects.equals(dataUrl, other.dataUrl);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(adId, dataUrl);
	}

	@Override
	public String toString() {
		return "CustomAdSettings(" + adId + ", " + dataUrl + ")";
	}
}
