/*
 * Interface for a view that shows one Outbrain ad and toggles its label.
 */
package de.evlator.gong.ads;

public interface IOutbrainAdView {

	void setOutbrainAdData(OutbrainAdData iOutbrainAdDdata);
	void showLabel(boolean show);
}
