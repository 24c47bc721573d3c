package de.evlator.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * The pager behind {@link ViewPager} (horizontal) and {@link ViewPagerV} (vertical): an
 * AdapterView that shows one page at a time, filling the view, and pages by swiping along its
 * axis or by {@link #pageBy}. Pages come from {@link PageAdapter#getPageView} when the adapter
 * is a PageAdapter, else from getView. Besides the selected page, the previous and the next page
 * are kept as children (in that order), so a swipe shows them right away; a circular pager goes
 * from the last page to the first and back. Views that leave are reused for new pages (by view
 * type), and an {@link OnViewRecycledAdapterExpansion} adapter is told about them.
 * <p>
 * The OnItemSelectedListener hears about the selected page after layout, once per change.
 */
abstract class AbstractPagerView extends AdapterView<Adapter> {

	interface OnPagerMovedListener {
		void onPagerMoved(int pSelectedPage, float pPosition, boolean pSettled);
	}

	private static final long ANIMATION_DURATION = 300L;

	private final boolean aVertical;
	private final boolean aCircular;
	private final int aTouchSlop;
	private final int aMinFlingVelocity;

	private Adapter aAdapter;
	private final DataSetObserver aDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	private int aPosition = INVALID_POSITION;
	private View aPrevView;
	private View aCurrentView;
	private View aNextView;
	private final SparseArray<ArrayList<View>> aScrap = new SparseArray<>();
	/** Offset of the selected page along the axis, in pixels; negative moves it towards the start */
	private float aOffset;
	private ValueAnimator aAnimator;

	private int aNotifiedPosition = INVALID_POSITION;
	private long aNotifiedId = INVALID_ROW_ID;

	private VelocityTracker aVelocityTracker;
	private float aDownMain;
	private float aDownCross;
	private float aLastMain;
	private boolean aDragging;

	private OnPagerMovedListener aMovedListener;

	AbstractPagerView(Context pContext, AttributeSet pAttrs, int pDefStyle, boolean pVertical, boolean pCircular) {
		super(pContext, pAttrs, pDefStyle);
		aVertical = pVertical;
		aCircular = pCircular;
		final ViewConfiguration tConfig = ViewConfiguration.get(pContext);
		aTouchSlop = tConfig.getScaledTouchSlop();
		aMinFlingVelocity = tConfig.getScaledMinimumFlingVelocity() * 4;
	}

	void setOnPagerMovedListener(OnPagerMovedListener pListener) {
		aMovedListener = pListener;
	}

	// ------------------------------------------------------------------ adapter and selection

	@Override
	public Adapter getAdapter() {
		return aAdapter;
	}

	@Override
	public void setAdapter(Adapter pAdapter) {
		if (aAdapter != null) {
			aAdapter.unregisterDataSetObserver(aDataObserver);
		}
		cancelAnimation();
		recycleAll();
		aScrap.clear();
		aAdapter = pAdapter;
		if (aAdapter != null) {
			aAdapter.registerDataSetObserver(aDataObserver);
		}
		aPosition = getCount() > 0 ? 0 : INVALID_POSITION;
		aOffset = 0;
		aNotifiedId = INVALID_ROW_ID - 1;
		populate();
	}

	@Override
	public int getCount() {
		return aAdapter == null ? 0 : aAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return aCurrentView;
	}

	@Override
	public int getSelectedItemPosition() {
		return aPosition;
	}

	@Override
	public long getSelectedItemId() {
		return aPosition == INVALID_POSITION ? INVALID_ROW_ID : getItemIdAtPosition(aPosition);
	}

	/**
	 * Shows the page at once, without animation. Out of range positions are clamped.
	 */
	@Override
	public void setSelection(int pPosition) {
		final int tCount = getCount();
		if (tCount == 0) {
			return;
		}
		cancelAnimation();
		final int tPosition = Math.max(0, Math.min(tCount - 1, pPosition));
		if (tPosition == aPosition && aOffset == 0) {
			return;
		}
		aPosition = tPosition;
		aOffset = 0;
		recycleAll();
		populate();
	}

	/**
	 * Pages by pDelta pages (-1 previous, 1 next). Without a page there (at the ends of a pager
	 * that is not circular) nothing happens.
	 *
	 * @return true when paging started
	 */
	public boolean pageBy(int pDelta, boolean pAnimate) {
		final int tTarget = wrap(aPosition + pDelta);
		if (aPosition == INVALID_POSITION || tTarget == INVALID_POSITION || tTarget == aPosition) {
			return false;
		}
		if (!pAnimate || Math.abs(pDelta) != 1 || getPageSize() == 0) {
			setSelection(tTarget);
			return true;
		}
		animateOffsetTo(-pDelta * getPageSize(), pDelta);
		return true;
	}

	/**
	 * @return the position pPosition stands for (wrapped around when circular), or
	 *         INVALID_POSITION when there is no such page
	 */
	int wrap(int pPosition) {
		final int tCount = getCount();
		if (tCount == 0) {
			return INVALID_POSITION;
		}
		if (aCircular) {
			return ((pPosition % tCount) + tCount) % tCount;
		}
		return pPosition < 0 || pPosition >= tCount ? INVALID_POSITION : pPosition;
	}

	private void onDataChanged() {
		cancelAnimation();
		final int tCount = getCount();
		aOffset = 0;
		recycleAll();
		if (tCount == 0) {
			aPosition = INVALID_POSITION;
		} else if (aPosition == INVALID_POSITION) {
			aPosition = 0;
		} else if (aPosition >= tCount) {
			aPosition = tCount - 1;
		}
		// pages may have changed even at the same position
		aNotifiedId = INVALID_ROW_ID - 1;
		populate();
	}

	// ------------------------------------------------------------------ pages

	/**
	 * Makes the children the previous, the selected and the next page of aPosition.
	 */
	private void populate() {
		if (aPosition != INVALID_POSITION) {
			final int tPrev = wrap(aPosition - 1);
			final int tNext = wrap(aPosition + 1);
			if (aCurrentView == null) {
				aCurrentView = obtainPage(aPosition);
			}
			// With two circular pages, previous and next show the same position in two views.
			if (aPrevView == null && tPrev != INVALID_POSITION && tPrev != aPosition) {
				aPrevView = obtainPage(tPrev);
			}
			if (aNextView == null && tNext != INVALID_POSITION && tNext != aPosition) {
				aNextView = obtainPage(tNext);
			}
		}
		// Children in page order: previous, selected, next.
		detachAllViewsFromParent();
		int tIndex = 0;
		for (View tView : new View[]{aPrevView, aCurrentView, aNextView}) {
			if (tView != null) {
				attachViewToParent(tView, tIndex++, tView.getLayoutParams());
			}
		}
		requestLayout();
		invalidate();
	}

	private View obtainPage(int pPosition) {
		final int tType = aAdapter.getItemViewType(pPosition);
		final ArrayList<View> tScrap = aScrap.get(tType);
		final View tConvert = tScrap == null || tScrap.isEmpty() ? null : tScrap.remove(tScrap.size() - 1);
		final View tView = aAdapter instanceof PageAdapter
				? ((PageAdapter) aAdapter).getPageView(pPosition, tConvert, this)
				: aAdapter.getView(pPosition, tConvert, this);
		final ViewGroup.LayoutParams tOld = tView.getLayoutParams();
		final PageParams tParams = tOld instanceof PageParams ? (PageParams) tOld
				: tOld != null ? new PageParams(tOld) : (PageParams) generateDefaultLayoutParams();
		tParams.viewType = tType;
		if (tView.getParent() == this) {
			removeViewInLayout(tView);
		}
		addViewInLayout(tView, -1, tParams, true);
		return tView;
	}

	private void recycle(View pView) {
		if (pView == null) {
			return;
		}
		if (pView.getParent() == this) {
			removeViewInLayout(pView);
		}
		final ViewGroup.LayoutParams tParams = pView.getLayoutParams();
		final int tKey = tParams instanceof PageParams ? ((PageParams) tParams).viewType : 0;
		ArrayList<View> tScrap = aScrap.get(tKey);
		if (tScrap == null) {
			tScrap = new ArrayList<>();
			aScrap.put(tKey, tScrap);
		}
		tScrap.add(pView);
		if (aAdapter instanceof OnViewRecycledAdapterExpansion) {
			((OnViewRecycledAdapterExpansion) aAdapter).onViewRecycled(pView);
		}
	}

	private void recycleAll() {
		recycle(aPrevView);
		recycle(aCurrentView);
		recycle(aNextView);
		aPrevView = aCurrentView = aNextView = null;
		removeAllViewsInLayout();
	}

	/**
	 * Makes the neighbour in pDelta direction (-1, 1) the selected page.
	 */
	private void shift(int pDelta) {
		final int tTarget = wrap(aPosition + pDelta);
		if (tTarget == INVALID_POSITION) {
			return;
		}
		if (pDelta > 0) {
			recycle(aPrevView);
			aPrevView = aCurrentView;
			aCurrentView = aNextView;
			aNextView = null;
		} else {
			recycle(aNextView);
			aNextView = aCurrentView;
			aCurrentView = aPrevView;
			aPrevView = null;
		}
		aPosition = tTarget;
		aOffset += pDelta * getPageSize();
		populate();
	}

	// ------------------------------------------------------------------ measure, layout, draw

	/**
	 * Layout params of a page; remember the view type for reuse.
	 */
	static class PageParams extends ViewGroup.LayoutParams {
		int viewType;

		PageParams(int pWidth, int pHeight) {
			super(pWidth, pHeight);
		}

		PageParams(ViewGroup.LayoutParams pSource) {
			super(pSource);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new PageParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams pParams) {
		return pParams instanceof PageParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams pParams) {
		return new PageParams(pParams);
	}

	int getPageSize() {
		return aVertical ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onMeasure(int pWidthSpec, int pHeightSpec) {
		final int tWidth = getDefaultSize(getSuggestedMinimumWidth(), pWidthSpec);
		final int tHeight = getDefaultSize(getSuggestedMinimumHeight(), pHeightSpec);
		setMeasuredDimension(tWidth, tHeight);
		final int tChildWidth = MeasureSpec.makeMeasureSpec(Math.max(0, tWidth - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		final int tChildHeight = MeasureSpec.makeMeasureSpec(Math.max(0, tHeight - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(tChildWidth, tChildHeight);
		}
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {
		layoutPages();
		notifySelection();
	}

	private void layoutPages() {
		final int tSize = getPageSize();
		final int tBase = Math.round(aOffset);
		layoutPage(aPrevView, tBase - tSize);
		layoutPage(aCurrentView, tBase);
		layoutPage(aNextView, tBase + tSize);
	}

	private void layoutPage(View pView, int pShift) {
		if (pView == null) {
			return;
		}
		if (pView.isLayoutRequested() || pView.getMeasuredWidth() == 0) {
			pView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
		}
		final int tLeft = getPaddingLeft() + (aVertical ? 0 : pShift);
		final int tTop = getPaddingTop() + (aVertical ? pShift : 0);
		pView.layout(tLeft, tTop, tLeft + pView.getMeasuredWidth(), tTop + pView.getMeasuredHeight());
	}

	private void setOffset(float pOffset) {
		aOffset = pOffset;
		layoutPages();
		invalidate();
		if (aMovedListener != null && aPosition != INVALID_POSITION) {
			final int tSize = getPageSize();
			aMovedListener.onPagerMoved(aPosition, tSize == 0 ? aPosition : aPosition - aOffset / tSize, false);
		}
	}

	private void notifySelection() {
		final long tId = getSelectedItemId();
		if (aPosition == aNotifiedPosition && tId == aNotifiedId) {
			return;
		}
		aNotifiedPosition = aPosition;
		aNotifiedId = tId;
		final OnItemSelectedListener tListener = getOnItemSelectedListener();
		if (tListener != null) {
			if (aPosition == INVALID_POSITION) {
				tListener.onNothingSelected(this);
			} else {
				tListener.onItemSelected(this, aCurrentView, aPosition, tId);
			}
		}
	}

	// ------------------------------------------------------------------ animation

	private void animateOffsetTo(final float pTarget, final int pDelta) {
		cancelAnimation();
		aAnimator = ValueAnimator.ofFloat(aOffset, pTarget);
		aAnimator.setDuration(ANIMATION_DURATION);
		aAnimator.setInterpolator(new DecelerateInterpolator());
		aAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator pAnimation) {
				setOffset((Float) pAnimation.getAnimatedValue());
			}
		});
		aAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean aCancelled;

			@Override
			public void onAnimationCancel(Animator pAnimation) {
				aCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator pAnimation) {
				aAnimator = null;
				if (!aCancelled) {
					settle(pTarget, pDelta);
				}
			}
		});
		aAnimator.start();
	}

	private void settle(float pTarget, int pDelta) {
		aOffset = pTarget;
		if (pDelta != 0) {
			shift(pDelta);
		}
		aOffset = 0;
		layoutPages();
		if (aMovedListener != null && aPosition != INVALID_POSITION) {
			aMovedListener.onPagerMoved(aPosition, aPosition, true);
		}
	}

	private void cancelAnimation() {
		if (aAnimator != null) {
			final ValueAnimator tAnimator = aAnimator;
			aAnimator = null;
			tAnimator.cancel();
		}
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean onInterceptTouchEvent(MotionEvent pEvent) {
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(pEvent);
				// a page in flight is caught by the finger
				return aDragging;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(pEvent);
				final float tMain = Math.abs(main(pEvent) - aDownMain);
				final float tCross = Math.abs(cross(pEvent) - aDownCross);
				// a move the page can still follow by scrolling is left to the page
				if (tMain > aTouchSlop && tMain > tCross && (aCurrentView == null
						|| !canScroll(aCurrentView, main(pEvent) - aDownMain, pEvent.getX() - aCurrentView.getLeft(), pEvent.getY() - aCurrentView.getTop()))) {
					aDragging = true;
					aLastMain = main(pEvent);
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				return aDragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (getCount() == 0) {
			return false;
		}
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(pEvent);
				return true;
			case MotionEvent.ACTION_MOVE: {
				trackVelocity(pEvent);
				final float tMain = main(pEvent);
				if (!aDragging && Math.abs(tMain - aDownMain) > aTouchSlop) {
					aDragging = true;
					aLastMain = tMain;
				}
				if (aDragging) {
					float tOffset = aOffset + tMain - aLastMain;
					aLastMain = tMain;
					final int tSize = getPageSize();
					// no further than the neighbours; none at the ends of a non-circular pager
					final float tMin = aNextView != null ? -tSize : 0;
					final float tMax = aPrevView != null ? tSize : 0;
					tOffset = Math.max(tMin, Math.min(tMax, tOffset));
					setOffset(tOffset);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				trackVelocity(pEvent);
				float tVelocity = 0;
				if (aVelocityTracker != null) {
					aVelocityTracker.computeCurrentVelocity(1000);
					tVelocity = aVertical ? aVelocityTracker.getYVelocity() : aVelocityTracker.getXVelocity();
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}
				aDragging = false;
				finishDrag(pEvent.getActionMasked() == MotionEvent.ACTION_UP ? tVelocity : 0);
				return true;
			}
			default:
				return true;
		}
	}

	/**
	 * Ends a swipe: pages on when dragged past a third of the page or flung, else snaps back.
	 */
	void finishDrag(float pVelocity) {
		final int tSize = getPageSize();
		int tDelta = 0;
		if (tSize > 0) {
			if (aOffset < -tSize / 3f || (pVelocity < -aMinFlingVelocity && aOffset < 0)) {
				tDelta = 1;
			} else if (aOffset > tSize / 3f || (pVelocity > aMinFlingVelocity && aOffset > 0)) {
				tDelta = -1;
			}
		}
		if (tDelta != 0 && wrap(aPosition + tDelta) == INVALID_POSITION) {
			tDelta = 0;
		}
		if (aOffset == -tDelta * tSize) {
			settle(aOffset, tDelta);
		} else {
			animateOffsetTo(-tDelta * tSize, tDelta);
		}
	}

	/**
	 * @return whether pView or a view in it under the point (in pView's coordinates) can still
	 *         scroll along the axis the way a move by pDelta asks
	 */
	private boolean canScroll(View pView, float pDelta, float pX, float pY) {
		if (pView instanceof ViewGroup) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = tGroup.getChildCount() - 1; i >= 0; i--) {
				final View tChild = tGroup.getChildAt(i);
				final float tX = pX + pView.getScrollX() - tChild.getLeft();
				final float tY = pY + pView.getScrollY() - tChild.getTop();
				if (tChild.getVisibility() == VISIBLE && tX >= 0 && tY >= 0 && tX < tChild.getWidth() && tY < tChild.getHeight()
						&& canScroll(tChild, pDelta, tX, tY)) {
					return true;
				}
			}
		}
		final int tDirection = pDelta < 0 ? 1 : -1;
		return aVertical ? pView.canScrollVertically(tDirection) : pView.canScrollHorizontally(tDirection);
	}

	private void startTouch(MotionEvent pEvent) {
		aDownMain = main(pEvent);
		aDownCross = cross(pEvent);
		aLastMain = aDownMain;
		aDragging = aAnimator != null;
		if (aDragging) {
			cancelAnimation();
		}
		if (aVelocityTracker != null) {
			aVelocityTracker.recycle();
		}
		aVelocityTracker = VelocityTracker.obtain();
		aVelocityTracker.addMovement(pEvent);
	}

	private void trackVelocity(MotionEvent pEvent) {
		if (aVelocityTracker != null) {
			aVelocityTracker.addMovement(pEvent);
		}
	}

	private float main(MotionEvent pEvent) {
		return aVertical ? pEvent.getY() : pEvent.getX();
	}

	private float cross(MotionEvent pEvent) {
		return aVertical ? pEvent.getX() : pEvent.getY();
	}
}
