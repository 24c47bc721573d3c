// Stand-in for the SolteBex (MAdvertise) ad SDK: a native ad as delivered to MNGNativeListener.
// The stand-in makes a plain ad from the request: a title naming the placement and a solid image.
package com.soltebex;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.util.MNGPriceType;
import com.soltebex.views.MAdvertiseNativeContainer;

public class MNGNativeObject {

	static final int PLACEHOLDER_COLOR = Color.rgb(0x9E, 0xA7, 0xB0);

	// The app's MNGNativeAdData reads the loaded ad from this field by reflection.
	private final Object mNativeObjectListener;
	private final String mTitle;
	private final String mBody;

	MNGNativeObject(String title, String body) {
		mTitle = title;
		mBody = body;
		mNativeObjectListener = new MNGNativeAd(true);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getBody() {
		return mBody;
	}

	public String getSocialContext() {
		return null;
	}

	public MNGPriceType getPriceType() {
		return MNGPriceType.MNGPriceTypeUnknown;
	}

	public String getPriceText() {
		return null;
	}

	public String getCallToAction() {
		return null;
	}

	/**
	 * Fills the media container and icon with the solid placeholder image. There is no landing page,
	 * so the interaction view gets no click action.
	 */
	public void registerViewForInteraction(MAdvertiseNativeContainer container, ViewGroup mediaContainer, ImageView iconView, View interactionView) {
		if (container != null) container.register(mediaContainer, iconView, interactionView);
		if (mediaContainer != null) {
			mediaContainer.removeAllViews();
			final ImageView media = new ImageView(mediaContainer.getContext());
			media.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
			media.setScaleType(ImageView.ScaleType.FIT_XY);
			mediaContainer.addView(media, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (iconView != null) iconView.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
	}
}
