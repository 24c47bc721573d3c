// Stand-in for the wheel picker library's wheel widget (com.androidqa); own code, written from its one caller.
package com.androidqa;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A vertical wheel: the items are stacked, the current one sits in the middle, dragging scrolls
 * and the wheel settles on the nearest item; tapping an item tells the click listeners. The
 * current item's view is selected (setSelected), so item layouts can highlight it.
 */
public class WheelView extends ViewGroup implements IWheelView {

	private static final long ANIMATION_DURATION = 200L;

	private WheelViewAdapter aAdapter;
	private int aVisibleItems = 3;
	private int aCurrent = -1;
	private int aItemHeight;
	private IOnScrollChangeListener aScrollListener;
	private final ArrayList<OnWheelClickedListener> aClickListeners = new ArrayList<>();
	private ValueAnimator aAnimator;

	private final int aTouchSlop;
	private float aDownY;
	private int aDownScroll;
	private boolean aDragging;

	public WheelView(Context pContext) {
		this(pContext, null);
	}

	public WheelView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public WheelView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		aTouchSlop = ViewConfiguration.get(pContext).getScaledTouchSlop();
	}

	@Override
	public void setViewAdapter(WheelViewAdapter pAdapter) {
		aAdapter = pAdapter;
		removeAllViews();
		final int tCount = getItemCount();
		for (int i = 0; i < tCount; i++) {
			addView(aAdapter.getItem(i, null, this));
		}
		final int tOld = aCurrent;
		aCurrent = tCount == 0 ? -1 : Math.max(0, Math.min(tCount - 1, aCurrent));
		updateSelection();
		notifyChanged(tOld, tCount - 1);
		requestLayout();
	}

	@Override
	public WheelViewAdapter getViewAdapter() {
		return aAdapter;
	}

	@Override
	public int getItemCount() {
		return aAdapter == null ? 0 : aAdapter.getItemsCount();
	}

	@Override
	public void setVisibleItems(int pCount) {
		aVisibleItems = Math.max(1, pCount);
		requestLayout();
	}

	@Override
	public void setOnScrollChangeListener(IOnScrollChangeListener pListener) {
		aScrollListener = pListener;
	}

	@Override
	public void addClickingListener(OnWheelClickedListener pListener) {
		if (pListener != null && !aClickListeners.contains(pListener)) {
			aClickListeners.add(pListener);
		}
	}

	@Override
	public int getCurrentItem() {
		return aCurrent;
	}

	@Override
	public void setCurrentItem(int pIndex) {
		setCurrentItem(pIndex, false);
	}

	/**
	 * Makes the item current, scrolling there smoothly when animated. Indexes out of range go to
	 * the first or last item.
	 */
	public void setCurrentItem(int pIndex, boolean pAnimated) {
		final int tCount = getItemCount();
		if (tCount == 0) {
			return;
		}
		final int tIndex = Math.max(0, Math.min(tCount - 1, pIndex));
		cancelAnimation();
		if (pAnimated && aItemHeight > 0) {
			animateScrollTo(tIndex * aItemHeight);
		} else {
			scrollTo(0, tIndex * aItemHeight);
		}
		setCurrent(tIndex);
	}

	private void setCurrent(int pIndex) {
		if (pIndex == aCurrent) {
			return;
		}
		final int tOld = aCurrent;
		aCurrent = pIndex;
		updateSelection();
		notifyChanged(tOld, getItemCount() - 1);
	}

	private void notifyChanged(int pOld, int pMax) {
		if (aScrollListener != null && aCurrent != pOld) {
			aScrollListener.onScrollChanged(this, aCurrent, pOld, pMax, pMax);
		}
	}

	private void updateSelection() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == aCurrent);
		}
	}

	// ------------------------------------------------------------------ measure and layout

	@Override
	protected void onMeasure(int pWidthSpec, int pHeightSpec) {
		int tWidth = 0;
		aItemHeight = 0;
		final int tChildWidthSpec = getChildMeasureSpec(pWidthSpec, getPaddingLeft() + getPaddingRight(), LayoutParams.WRAP_CONTENT);
		final int tChildHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			final View tChild = getChildAt(i);
			tChild.measure(tChildWidthSpec, tChildHeightSpec);
			tWidth = Math.max(tWidth, tChild.getMeasuredWidth());
			aItemHeight = Math.max(aItemHeight, tChild.getMeasuredHeight());
		}
		tWidth += getPaddingLeft() + getPaddingRight();
		final int tHeight = aItemHeight * aVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(tWidth, pWidthSpec), resolveSize(tHeight, pHeightSpec));
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		final int tInnerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		final int tTop = getCenterTop();
		for (int i = 0; i < getChildCount(); i++) {
			final View tChild = getChildAt(i);
			final int tItemTop = tTop + i * aItemHeight;
			final int tLeft = getPaddingLeft() + (tInnerWidth - tChild.getMeasuredWidth()) / 2;
			tChild.layout(tLeft, tItemTop, tLeft + tChild.getMeasuredWidth(), tItemTop + aItemHeight);
		}
		if (aAnimator == null && !aDragging && aCurrent >= 0) {
			scrollTo(0, aCurrent * aItemHeight);
		}
	}

	/**
	 * Top of the first item when it is current: the middle slot of the wheel.
	 */
	private int getCenterTop() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - aItemHeight) / 2;
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent) {
		if (pEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startTouch(pEvent);
		} else if (pEvent.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(pEvent.getY() - aDownY) > aTouchSlop) {
			aDragging = true;
		}
		return aDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (getItemCount() == 0 || aItemHeight == 0) {
			return false;
		}
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(pEvent);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!aDragging && Math.abs(pEvent.getY() - aDownY) > aTouchSlop) {
					aDragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (aDragging) {
					final int tMax = (getItemCount() - 1) * aItemHeight;
					scrollTo(0, Math.max(0, Math.min(tMax, aDownScroll - Math.round(pEvent.getY() - aDownY))));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (aDragging) {
					aDragging = false;
					setCurrentItem(Math.round(getScrollY() / (float) aItemHeight), true);
				} else {
					final int tIndex = itemAt(pEvent.getY());
					if (tIndex >= 0) {
						for (OnWheelClickedListener tListener : new ArrayList<>(aClickListeners)) {
							tListener.onItemClicked(this, tIndex);
						}
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (aDragging) {
					aDragging = false;
					setCurrentItem(Math.round(getScrollY() / (float) aItemHeight), true);
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * @return the item under the y position of this view, or -1
	 */
	int itemAt(float pY) {
		if (aItemHeight == 0) {
			return -1;
		}
		final float tContentY = pY + getScrollY() - getCenterTop();
		final int tIndex = (int) Math.floor(tContentY / aItemHeight);
		return tIndex >= 0 && tIndex < getItemCount() ? tIndex : -1;
	}

	private void startTouch(MotionEvent pEvent) {
		cancelAnimation();
		aDownY = pEvent.getY();
		aDownScroll = getScrollY();
		aDragging = false;
	}

	private void animateScrollTo(int pScrollY) {
		aAnimator = ValueAnimator.ofInt(getScrollY(), pScrollY);
		aAnimator.setDuration(ANIMATION_DURATION);
		aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator pAnimation) {
				scrollTo(0, (Integer) pAnimation.getAnimatedValue());
			}
		});
		aAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator pAnimation) {
				if (aAnimator == pAnimation) {
					aAnimator = null;
				}
			}
		});
		aAnimator.start();
	}

	private void cancelAnimation() {
		if (aAnimator != null) {
			final ValueAnimator tAnimator = aAnimator;
			aAnimator = null;
			tAnimator.cancel();
		}
	}
}
