/*
 * Hosts one placement's ad content and relies on the shared context for it. It registers when
 * attached, unregisters when detached, and asks for content whenever it draws with no children.
 * hook and unhook attach and detach children without a full removal, so ad views keep their state
 * across hosts. Size comes from the children, or, when there are none, from another host of the
 * placement or from the last known size. Children are centered.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

import de.evlator.gong.ads.AdsFactory.PlacementData;

class AdsSharedView extends ViewGroup {

	private static final String TAG = "AdsSharedView";

	final PlacementData placement;
	final AdsSharedContext sharedContext;

	int position;
	int flags;

	AdsExtraData extraData;

	/**
	 * Size from the last measure that had children. It is the fallback for later empty measures
	 * and is also read by AdsSharedContext.getChildWidth and getChildHeight.
	 */
	int aLastKnownWidth;
	int aLastKnownHeight;

	AdsSharedView(Context pContext, AdsSharedContext pSharedContext, PlacementData pPlacement) {
		super(pContext);

		this.sharedContext = pSharedContext;
		this.placement = pPlacement;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Requesting content during draw means only hosts that actually draw pull content in.
		if (getChildCount() == 0) {
			sharedContext.fill(this);
		}

		super.dispatchDraw(canvas);
	}

	final void add(ArrayList<View> pChildren) {
		if (pChildren.isEmpty()) return;

		for (View v : pChildren) {
			addViewInLayout(v, -1, v.getLayoutParams(), true);
		}

		requestLayout();
	}

	/**
	 * Unlike unhook, removes the children fully through removeAllViews and returns them in order,
	 * or null when empty.
	 */
	final ArrayList<View> remove() {
		int n = getChildCount();
		if (n > 0) {
			ArrayList<View> aList = new ArrayList<View>(n);
			n = getChildCount();
			for (int i = 0; i < n; i++) {
				aList.add(getChildAt(i));
			}
			removeAllViews();
			return aList;
		}

		return null;
	}

	final ArrayList<View> unhook() {
		int n = getChildCount();
		if (n > 0) {
			ArrayList<View> aList = new ArrayList<View>(n);
			for (int i = getChildCount() - 1; i >= 0; i--) {
				// Always takes index 0, because the remaining children shift down after each
				// detach. The loop still runs once per child, and the list keeps the original
				// order.
				View v = getChildAt(0);
				detachViewFromParent(0);
				aList.add(v);
			}

			invalidate();

			return aList;
		}

		return null;
	}

	/**
	 * Attaches the views and passes on this host's extra data. When a view's size differs from
	 * this host's, a layout pass is requested; otherwise the view is shifted back to x 0, undoing
	 * any offset it had while parked.
	 */
	final void hook(ArrayList<View> pChildren) {
		boolean aLayoutRequired = false;
		for (View v : pChildren) {
			final boolean isAdsContainer = v instanceof AdsContainer;
			if (isAdsContainer) {
				final AdsContainer aAdsContainer = (AdsContainer) v;

				aAdsContainer.extraData = this.extraData;
			}

			attachViewToParent(v, -1, v.getLayoutParams());
			if (v.getWidth() != getWidth() || v.getHeight() != getHeight()) {
				aLayoutRequired = true;
			} else {
				ViewCompat.offsetLeftAndRight(v, -v.getLeft());
			}

			// Only the exact AdsContainer class qualifies, not its subclasses.
			if (isAdsContainer && AdsContainer.class.equals(v.getClass())) {
				AdsContainer aContainer = (AdsContainer)v;
				if (aContainer.placeholderCount == aContainer.getChildCount() && AdsFactory.sAdsProviders.length > 0 && aContainer.provider == AdsFactory.sAdsProviders.length) {
					// Retry only after 15 seconds: with providerChanged at 10000 and now at 26000,
					// 25000 is less than 26000, so provider is reset to -1 and a new view is
					// requested into this container.
					if (aContainer.providerChanged + DateUtils.SECOND_IN_MILLIS * 15 < SystemClock.elapsedRealtime()) {
						aContainer.provider = -1;
						AdsFactory.createView(getContext(), aContainer.placement, aContainer.position, aContainer.flags, sharedContext, extraData,
								this, aContainer);
					}
				}
			}
		}

		if (aLayoutRequired) {
			requestLayout();
		} else {
			invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		sharedContext.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		sharedContext.unregister(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int w = 0;
		int h = 0;
		final int n = getChildCount();
		// A measure with children records the new size; one without children leaves the last known
		// size untouched.
		if (n > 0) {
			for (int i = 0; i < n; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == GONE) continue;

				w = Math.max(w, child.getMeasuredWidth());
				h = Math.max(h, child.getMeasuredHeight());
			}

			aLastKnownWidth = w;
			aLastKnownHeight = h;
		} else {
			w = sharedContext.getChildWidth(placement);
			h = sharedContext.getChildHeight(placement);

			// The last known size is used only when the shared context reports nothing and
			// AdsFactory is enabled.
			if (w == 0 && h == 0 && AdsFactory.isEnabled()) {
				w = aLastKnownWidth;
				h = aLastKnownHeight;
			}
		}

		w = resolveSize(w, widthMeasureSpec);
		h = resolveSize(h, heightMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int w = r - l;
		final int h = b - t;

		final int n = getChildCount();
		for (int i = 0; i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;

			// Centers each child; a 300-wide child in a 320-wide host gets left 10.
			final int _l = (w - child.getMeasuredWidth()) / 2;
			final int _t = (h - child.getMeasuredHeight()) / 2;
			child.layout(_l, _t, _l + child.getMeasuredWidth(), _t + child.getMeasuredHeight());
		}
	}

	void setExtraData(AdsExtraData extraData) {
		// Same instance means nothing changed, so children are not touched again.
		if (this.extraData == extraData) {
			return;
		}

		this.extraData = extraData;
		int aChildCount = getChildCount();
		for (int i = 0; i < aChildCount; i++) {
			View aView = getChildAt(i);
			if (aView instanceof AdsContainer) {
				((AdsContainer) aView).setExtraData(extraData);
			}
		}
	}
}
