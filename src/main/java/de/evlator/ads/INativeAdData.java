package de.evlator.ads;

/**
 * The two texts a listing native ad shows, whatever network delivered it.
 */
public interface INativeAdData {

	String getAdTitle();

	String getAdBody();
}
