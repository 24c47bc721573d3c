/*
 * Declares what a native ad view exposes: a data setter plus its interaction, icon and media
 * views.
 */
package de.evlator.gong.ads;

import android.view.View;
import android.view.ViewGroup;

public interface IMNGNativeAdView {

	void setMNGNativeAdData(MNGNativeAdData pMNGNativeAdData);

	View getViewForInteraction();

	View getAdIconView();

	ViewGroup getMediaContainer();

}
