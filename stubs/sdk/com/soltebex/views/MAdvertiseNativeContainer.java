// Stand-in for the SolteBex (MAdvertise) ad SDK: the frame a native ad is registered in. It
// remembers what registerViewForInteraction filled so resetContainer can clear it again.
package com.soltebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MAdvertiseNativeContainer extends FrameLayout {

	private ViewGroup mMediaContainer;
	private ImageView mIconView;
	private View mInteractionView;

	public MAdvertiseNativeContainer(Context context) {
		super(context);
	}

	public MAdvertiseNativeContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MAdvertiseNativeContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Called by MNGNativeObject when it fills the ad's views.
	 */
	public void register(ViewGroup mediaContainer, ImageView iconView, View interactionView) {
		resetContainer();
		mMediaContainer = mediaContainer;
		mIconView = iconView;
		mInteractionView = interactionView;
	}

	public void resetContainer() {
		if (mMediaContainer != null) mMediaContainer.removeAllViews();
		if (mIconView != null) mIconView.setImageDrawable(null);
		if (mInteractionView != null) mInteractionView.setOnClickListener(null);
		mMediaContainer = null;
		mIconView = null;
		mInteractionView = null;
	}
}
