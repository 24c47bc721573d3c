/*
 * Hosts ad views in a ViewGroup that centers every visible child on top of the others, sizes
 * itself to the largest child and clamps its height between a minimum and an optional maximum.
 * onMeasure caps child heights at the maximum or at a bounded parent height. onLayout centers the
 * children, and computeScroll re-centers them on each draw pass if their size has changed.
 * aLaidOut records whether a layout has run since attach or detach, and the height setters use it
 * to decide whether to request a layout. AdsProvider.fallbackView reads the placement fields to
 * rebuild the ad, and refresh hands one child to the provider at index provider.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class AdsContainer extends ViewGroup {

	private final static String TAG = "AdsContainer";

	/**
	 * Set by onLayout and cleared on attach and detach, so the first setter call after either
	 * always triggers a layout.
	 */
	private boolean aLaidOut;
	private int aMinHeight;
	/**
	 * Zero means no maximum; the setters keep both heights at zero or above.
	 */
	private int aMaxHeight;
	private Rect rect = new Rect();
	private Point point = new Point();

	/**
	 * Index of the child that refresh hands to the provider; children below this index are never
	 * refreshed.
	 */
	public int placeholderCount;

	AdsSharedContext sharedContext;
	AdsFactory.PlacementData placement;
	AdsExtraData extraData;
	int position;
	int flags;
	int provider;
	long providerChanged;
	boolean singleProvider;

	AdsContainer(final Context context) {
		this(context, null);
	}

	AdsContainer(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	AdsContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	AdsContainer(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int heightSpec = heightMeasureSpec;
		// height limit for the children; narrowed by the given spec if it is bounded
		int maxHeight = aMaxHeight;
		// Example: with an EXACTLY 300 spec and aMaxHeight 250, children get AT_MOST 250. With an
		// UNSPECIFIED spec and no maximum, the spec passes through unchanged and maxHeight stays
		// 0.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			if (maxHeight > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
			}
		} else if (maxHeight > 0) {
			maxHeight = Math.max(0, Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec)));
			heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			maxHeight = MeasureSpec.getSize(heightMeasureSpec);
			heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		}
		int width = 0;
		int height = 0;
		for (int i = 0, count = getChildCount(); i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, widthMeasureSpec, heightSpec);
				int childHeight = child.getMeasuredHeight();
				// A child that fills the limit is measured again with EXACTLY its own height, so
				// it settles at that height rather than a wrap size.
				if (maxHeight > 0 && childHeight >= maxHeight) {
					measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeight,
							MeasureSpec.EXACTLY));
					childHeight = child.getMeasuredHeight();
				}
				width = Math.max(width, child.getMeasuredWidth());
				height = Math.max(height, childHeight);
			}
		}
		// The minimum is applied before the maximum, so the maximum wins on conflict: with min 100
		// and max 80 the result is 80.
		height = Math.max(aMinHeight, height);
		if (aMaxHeight > 0 && height > aMaxHeight) {
			height = aMaxHeight;
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		aLaidOut = true;
		// center each child
		final int containerWidth = right - left;
		final int containerHeight = bottom - top;
		for (int i = 0, count = getChildCount(); i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int width = child.getMeasuredWidth();
				final int height = child.getMeasuredHeight();
				// A child larger than the container gets a negative offset and overflows evenly on
				// both sides.
				final int childLeft = (containerWidth - width) / 2;
				final int childTop = (containerHeight - height) / 2;
				child.layout(childLeft, childTop, childLeft + width, childTop + height);
			}
		}
	}

	@SuppressWarnings("unused")
	public void setMinHeight(final int minHeight) {
		final int h = Math.max(0, minHeight);
		if (h != aMinHeight) {
			aMinHeight = h;
			// Example: at height 120, setMinHeight(100) requests no layout; setMinHeight(150)
			// does.
			if (!aLaidOut || getHeight() < h) {
				requestLayout();
			}
		}
	}

	@SuppressWarnings("unused")
	public void setMaxHeight(final int maxHeight) {
		final int h = Math.max(0, maxHeight);
		if (aMaxHeight != h) {
			aMaxHeight = h;
			// Clearing the maximum to 0 requests no layout, so the old cap lasts until some other
			// layout happens.
			if (h > 0) {
				if (!aLaidOut || getHeight() > h) {
					requestLayout();
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aLaidOut = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aLaidOut = false;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		for (int i = 0, count = getChildCount(), containerWidth = getWidth(), containerHeight = getHeight(); i < count; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// keep the child centered
				int width = containerWidth - child.getWidth();
				// Example: a container 320 wide with a child 300 wide gives 10; if the child's
				// left is 0, it shifts by +10.
				width = (width) / 2;
				if (width != child.getLeft()) {
					ViewCompat.offsetLeftAndRight(child, width - child.getLeft());
				}
				int height = containerHeight - child.getHeight();
				height = (height) / 2;
				if (height != child.getTop()) {
					ViewCompat.offsetTopAndBottom(child, height - child.getTop());
				}
			}
		}
	}

	final boolean refresh() {
		// Returns false unless exactly one provider serves this container and a child exists at
		// placeholderCount; otherwise the result comes from that provider.
		return  singleProvider && placeholderCount < getChildCount() && AdsFactory.sAdsProviders[provider].onRefreshAd(getChildAt(placeholderCount));
	}

	void setExtraData(final AdsExtraData extraData) {
		// Compared by reference, so setting the same instance again does not call the hook.
		if (this.extraData != extraData) {
			this.extraData = extraData;
			onExtraDataChanged();
		}
	}

	protected void onExtraDataChanged() {
	}
}
