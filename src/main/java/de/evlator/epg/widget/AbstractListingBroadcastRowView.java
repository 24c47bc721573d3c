/*
 * A horizontally paging row over an IBroadcastProvider: aIndex is the selected broadcast and
 * aStartX is its page's offset in pixels. layoutHolders keeps a holder for the selected page and
 * for each neighbour from two before to three after that overlaps the row, takes new holders from
 * the shared Recycler or onCreateViewHolder and binds them, and hands back those no longer needed.
 * onInterceptTouchEvent and onTouchEvent turn horizontal drags into changes of aStartX. On
 * release, snapTo picks the new index, shifts aStartX so nothing jumps, and a Scroller brings
 * aStartX back to 0 through computeScroll. Scroll state and the draggable flags reach subclasses
 * only when they change.
 */
package de.evlator.epg.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A row that pages horizontally through the broadcasts an IBroadcastProvider holds. The selected
 * page sits at startX (0 at rest); dragging moves it, and on release the row snaps to the page the
 * subclass's calculateViewHolderDiff picks. Page views come from onCreateViewHolder and go back to a
 * Recycler shared by the rows of a list.
 */
public abstract class AbstractListingBroadcastRowView<VH extends AbstractListingBroadcastRowView.AbstractViewHolder> extends ViewGroup
{
	/**
	 * Values of aScrollState; setScrollState calls onScrollStateChanged only on a real change.
	 */
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private IBroadcastProvider aProvider;
	/**
	 * Kept within [0, count - 1] by clampIndex, and 0 for an empty provider.
	 */
	private int aIndex;
	/**
	 * -1 when nothing runs now; bind uses it only for pages before it.
	 */
	private int aLiveIndex = -1;
	/**
	 * Pixel offset of the selected page: moves while dragging, is shifted by snapTo and is
	 * animated back to 0.
	 */
	private int aStartX;
	private boolean aSingleColumn;
	private int aScrollState = SCROLL_STATE_IDLE;
	private boolean aDraggableLeft;
	private boolean aDraggableRight;
	private boolean aDragging;

	/**
	 * Attached holders keyed by their broadcast index in the provider.
	 */
	private final SparseArray<VH> aHolders = new SparseArray<>();
	private Recycler aRecycler;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	private OnTimeChangedListener aOnTimeChangedListener;
	private OnIndexChangedListener aOnIndexChangedListener;

	private final Scroller aScroller;
	private final int aTouchSlop;
	private final int aMinFlingVelocity;
	private VelocityTracker aVelocityTracker;
	/**
	 * aDownX and aDownY mark the gesture start for the slop tests; aLastX is the x already applied
	 * to aStartX, so each move adds only its own delta.
	 */
	private float aDownX;
	private float aDownY;
	private float aLastX;

	public AbstractListingBroadcastRowView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		aScroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		aTouchSlop = configuration.getScaledTouchSlop();
		aMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/*
	 * Subclass hooks
	 */

	protected abstract VH onCreateViewHolder();

	/**
	 * now is the page's broadcast, next its successor, live the one running now when it lies
	 * ahead; position is the provider index.
	 */
	protected abstract void onBindViewHolder(VH viewHolder, IBroadcastProvider.BroadcastTarget broadcastNow, IBroadcastProvider.BroadcastTarget broadcastNext, IBroadcastProvider.BroadcastTarget broadcastLive, int position);

	/**
	 * Called before the holder's view is removed and pooled, so a subclass can reset it there.
	 */
	protected void onViewRecycled(final VH viewHolder)
	{
	}

	/** The width of one page in a row of the given width. */
	protected int getItemWidth(final int width)
	{
		return width;
	}

	/** The x of the page at a position relative to the selected one, whose page is at startX. */
	protected int calculateViewHolderX(final int position, final int startX)
	{
		// Pages side by side at full width, e.g. width 400 and startX -30 put position 1 at 370.
		return startX + position * getWidth();
	}

	/** -1, 0 or +1: the change of the selected page for a page displaced by scrollX on release. */
	protected int calculateViewHolderDiff(final int scrollX)
	{
		final int width = getItemWidth(getWidth());
		// Example with width 400: scrollX -250 exceeds 200 and gives -1, scrollX 150 gives 0; the
		// caller selects aIndex - diff, so dragging left selects the next page.
		if (width / 2 < Math.abs(scrollX)) return scrollX < 0 ? -1 : 1;
		return 0;
	}

	/** The startX that keeps the pages in place when the selection moves by -holderDiff. */
	protected int calculateViewHolderShift(final int startX, final int holderDiff)
	{
		// Example with width 400: startX -250 and holderDiff -1 give 150, exactly where the next
		// page was drawn before it became the selected one.
		return startX - holderDiff * getWidth();
	}

	/**
	 * Called from updateDraggable only when a flag changes.
	 */
	protected void onDraggableChanged(final boolean left, final boolean right)
	{
	}

	protected void onScrollStateChanged()
	{
	}

	/*
	 * State
	 */

	public void setSingleColumn(final boolean singleColumn)
	{
		if (aSingleColumn != singleColumn)
		{
			aSingleColumn = singleColumn;
			requestLayout();
		}
	}

	public boolean isSingleColumn()
	{
		return aSingleColumn;
	}

	public int getScrollState()
	{
		return aScrollState;
	}

	public boolean isDraggableRight()
	{
		return aDraggableRight;
	}

	/**
	 * Null means holders are created fresh and dropped when recycled.
	 */
	public void setRecycler(final Recycler recycler)
	{
		aRecycler = recycler;
	}

	public void setOnBroadcastClickListener(final OnBroadcastClickListener listener)
	{
		aOnBroadcastClickListener = listener;
		// Holders attached later get the listener in bind.
		for (int i = 0; i < aHolders.size(); i++)
		{
			aHolders.valueAt(i).setOnBroadcastClickListener(listener);
		}
	}

	protected OnBroadcastClickListener getOnBroadcastClickListener()
	{
		return aOnBroadcastClickListener;
	}

	public void setOnTimeChangedListener(final OnTimeChangedListener listener)
	{
		aOnTimeChangedListener = listener;
	}

	public void setOnIndexChangedListener(final OnIndexChangedListener listener)
	{
		aOnIndexChangedListener = listener;
	}

	/**
	 * Shows the broadcast at index selection; liveIndex is the one running now.
	 */
	public void update(final int selection, final int liveIndex, final IBroadcastProvider broadcastProvider)
	{
		aProvider = broadcastProvider;
		aLiveIndex = liveIndex;
		// Stops a running snap, so computeScroll does not overwrite the new offset.
		aScroller.forceFinished(true);
		aStartX = 0;
		// Clamped after the provider is set, because the range depends on its count.
		aIndex = clampIndex(selection);
		setScrollState(SCROLL_STATE_IDLE);
		update();
	}

	/**
	 * Shows the broadcast running at hour:minute on the day of the broadcast at selectIndex, or
	 * selectIndex when none covers that time.
	 */
	public void update(final int selectHour, final int selectMinute, final int selectIndex, final IBroadcastProvider broadcastProvider)
	{
		int selection = selectIndex;
		final IBroadcastProvider.BroadcastTarget base = broadcastProvider == null ? null : broadcastProvider.getBroadcastTarget(selectIndex);
		if (base != null && base.broadcast != null)
		{
			// The calendar starts on the local day of the base broadcast, so only the clock time
			// changes: a base at 21:15 with 20:00 gives 20:00 of that day.
			final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
			calendar.setTimeInMillis(1000L * base.broadcast.time);
			calendar.set(Calendar.HOUR_OF_DAY, selectHour);
			calendar.set(Calendar.MINUTE, selectMinute);
			calendar.set(Calendar.SECOND, 0);
			final int time = (int) (calendar.getTimeInMillis() / 1000L);
			// The first broadcast covering that time wins; without one the selection stays
			// selectIndex.
			for (int i = 0, n = broadcastProvider.getBroadcastCount(); i < n; i++)
			{
				final IBroadcastProvider.BroadcastTarget t = broadcastProvider.getBroadcastTarget(i);
				if (t != null && t.broadcast != null && t.broadcast.time <= time && t.broadcast.timeEnd > time)
				{
					selection = i;
					break;
				}
			}
		}
		final int live = findLive(broadcastProvider);
		update(selection, live, broadcastProvider);
	}

	private static int findLive(final IBroadcastProvider provider)
	{
		if (provider == null) return -1;
		// Seconds, the unit of broadcast time and timeEnd.
		final int now = (int) (System.currentTimeMillis() / 1000L);
		for (int i = 0, n = provider.getBroadcastCount(); i < n; i++)
		{
			final IBroadcastProvider.BroadcastTarget t = provider.getBroadcastTarget(i);
			if (t != null && t.broadcast != null && t.broadcast.time <= now && t.broadcast.timeEnd > now) return i;
		}
		return -1;
	}

	/**
	 * Rebinds the visible pages.
	 */
	public void update()
	{
		// layoutHolders binds only new holders; this loop rebinds the kept ones too.
		layoutHolders();
		for (int i = 0; i < aHolders.size(); i++)
		{
			bind(aHolders.valueAt(i), aHolders.keyAt(i));
		}
		updateDraggable();
		invalidate();
	}

	/**
	 * Pages on to the next broadcast.
	 */
	public void scrollToNext()
	{
		// Does nothing on the last page; otherwise reports with dragging false and animates.
		if (aIndex + 1 < getCount()) snapTo(aIndex + 1, false);
	}

	private int getCount()
	{
		return aProvider == null ? 0 : aProvider.getBroadcastCount();
	}

	private int clampIndex(final int index)
	{
		final int count = getCount();
		// Example with count 5: 7 gives 4 and -3 gives 0.
		return count == 0 ? 0 : Math.max(0, Math.min(count - 1, index));
	}

	private void bind(final VH holder, final int index)
	{
		final IBroadcastProvider p = aProvider;
		IBroadcastProvider.BroadcastTarget now = p == null ? null : p.getBroadcastTarget(index);
		// The placeholder is used only when the provider is empty; a null target in a non-empty
		// provider stays null.
		if (now == null && getCount() == 0)
		{
			// a row without broadcasts shows its empty page
			now = new IBroadcastProvider.BroadcastTarget();
		}
		final IBroadcastProvider.BroadcastTarget next = p == null ? null : p.getBroadcastTarget(index + 1);
		// the one running now when it lies ahead of the page, else the page's successor
		final IBroadcastProvider.BroadcastTarget live = aLiveIndex > index && p != null ? p.getBroadcastTarget(aLiveIndex) : next;
		// Set on every bind because a pooled holder may carry another row's listener.
		holder.setOnBroadcastClickListener(aOnBroadcastClickListener);
		onBindViewHolder(holder, now, next, live, index);
	}

	/*
	 * Pages
	 */

	/**
	 * Makes a holder for every page overlapping the row and recycles the others.
	 */
	private void layoutHolders()
	{
		final int width = getWidth();
		// At least one, so an empty row still keeps page 0 for its empty page.
		final int count = Math.max(1, getCount());
		final SparseArray<VH> keep = new SparseArray<>();
		final int itemWidth = getItemWidth(width);
		for (int rel = -2; rel <= 3; rel++)
		{
			final int index = aIndex + rel;
			if (index < 0 || index >= count) continue;
			final int x = calculateViewHolderX(rel, aStartX);
			// Neighbours are kept only when they overlap the row, e.g. width 400 and startX -250:
			// rel 1 at 150 stays, rel -1 at -650 ends at -250 and is dropped.
			if (rel != 0 && (width <= 0 || x >= width || x + itemWidth <= 0)) continue;
			VH holder = aHolders.get(index);
			if (holder == null)
			{
				holder = obtainHolder();
				bind(holder, index);
			}
			keep.put(index, holder);
		}
		// Holders not in keep are recycled; indexOfValue compares by identity.
		for (int i = 0; i < aHolders.size(); i++)
		{
			final VH holder = aHolders.valueAt(i);
			if (keep.indexOfValue(holder) < 0) recycleHolder(holder);
		}
		aHolders.clear();
		for (int i = 0; i < keep.size(); i++)
		{
			aHolders.put(keep.keyAt(i), keep.valueAt(i));
		}
		positionHolders();
	}

	@SuppressWarnings("unchecked")
	private VH obtainHolder()
	{
		VH holder = null;
		if (aRecycler != null)
		{
			// The pool is keyed by the concrete row class, which makes the unchecked cast hold for
			// holders made by the same subclass.
			final AbstractViewHolder h = aRecycler.get(getClass());
			if (h != null) holder = (VH) h;
		}
		if (holder == null) holder = onCreateViewHolder();
		// pages go below the row's own children (a drag slider from the layout stays on top)
		addViewInLayout(holder.itemView, 0, holder.itemView.getLayoutParams() != null ? holder.itemView.getLayoutParams() : generateDefaultLayoutParams(), true);
		// Measured at the row's current size when known; pages added before the first measure are
		// measured in onMeasure.
		measureHolder(holder);
		return holder;
	}

	private void recycleHolder(final VH holder)
	{
		onViewRecycled(holder);
		removeViewInLayout(holder.itemView);
		if (aRecycler != null) aRecycler.put(getClass(), holder);
	}

	private void measureHolder(final VH holder)
	{
		final int width = getItemWidth(getMeasuredWidth());
		// Before the first measure the width is 0, so measuring waits for onMeasure or onLayout.
		if (width <= 0) return;
		// The height is exact once the row has one, otherwise the page picks its own.
		holder.itemView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight()), getMeasuredHeight() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED));
	}

	private void positionHolders()
	{
		for (int i = 0; i < aHolders.size(); i++)
		{
			final View v = aHolders.valueAt(i).itemView;
			// Key minus aIndex gives the page's position relative to the selection.
			final int x = calculateViewHolderX(aHolders.keyAt(i) - aIndex, aStartX);
			v.layout(x, 0, x + v.getMeasuredWidth(), v.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// On the first measure there are no holders yet; the provisional size lets obtainHolder
		// measure the selected page at the known width with unspecified height.
		if (aHolders.size() == 0 && width > 0)
		{
			setMeasuredDimension(width, 0);
			layoutHoldersForMeasure();
		}
		int height = 0;
		final int itemWidth = getItemWidth(width);
		for (int i = 0; i < aHolders.size(); i++)
		{
			final View v = aHolders.valueAt(i).itemView;
			// Pages get the item width; an exact height passes through, otherwise the row takes
			// the tallest page.
			v.measure(MeasureSpec.makeMeasureSpec(Math.max(0, itemWidth), MeasureSpec.EXACTLY), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = Math.max(height, v.getMeasuredHeight());
		}
		// Padding is added only when the row wraps its pages.
		setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : height + getPaddingTop() + getPaddingBottom());
	}

	private void layoutHoldersForMeasure()
	{
		// the selected page decides the row's height, so it exists before the first layout
		if (aHolders.get(aIndex) == null)
		{
			final VH holder = obtainHolder();
			bind(holder, aIndex);
			aHolders.put(aIndex, holder);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
	{
		layoutHolders();
		for (int i = 0; i < aHolders.size(); i++)
		{
			final View v = aHolders.valueAt(i).itemView;
			// Pages measured at another height are remeasured to fill the row exactly.
			if (v.getMeasuredHeight() != b - t) v.measure(MeasureSpec.makeMeasureSpec(getItemWidth(r - l), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
		}
		positionHolders();
		updateDraggable();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Drops any running settle animation once the row leaves the window.
		aScroller.forceFinished(true);
	}

	/*
	 * Dragging
	 */

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				aDownX = aLastX = ev.getX();
				aDownY = ev.getY();
				aDragging = false;
				// A touch during a settle stops it and takes over the gesture at once, so the user
				// can catch a moving page.
				if (!aScroller.isFinished())
				{
					aScroller.forceFinished(true);
					aDragging = true;
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final float dx = ev.getX() - aDownX;
				// A drag starts only beyond the slop, when more horizontal than vertical, and with
				// at least two pages; aLastX is reset so the page does not jump by the slop, and
				// the parent is told not to intercept.
				if (!aDragging && Math.abs(dx) > aTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - aDownY) && getCount() > 1)
				{
					aDragging = true;
					aLastX = ev.getX();
					if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				break;
			default:
				break;
		}
		// True sends the rest of the gesture to onTouchEvent.
		return aDragging;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		// Created lazily and recycled on up or cancel.
		if (aVelocityTracker == null) aVelocityTracker = VelocityTracker.obtain();
		aVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				aDownX = aLastX = ev.getX();
				aDownY = ev.getY();
				// Taking the down event makes the following moves arrive here.
				return true;
			case MotionEvent.ACTION_MOVE:
				// When no child takes the touch, the drag starts here on the slop alone.
				if (!aDragging && Math.abs(ev.getX() - aDownX) > aTouchSlop && getCount() > 1)
				{
					aDragging = true;
					setScrollState(SCROLL_STATE_DRAGGING);
				}
				if (aDragging)
				{
					// Example: aStartX 0, aLastX 100 and x 80 give -20.
					int startX = aStartX + (int) (ev.getX() - aLastX);
					// no page before the first or after the last
					if (aIndex == 0 && startX > 0) startX = 0;
					if (aIndex >= getCount() - 1 && startX < 0) startX = 0;
					aStartX = startX;
					aLastX = ev.getX();
					layoutHolders();
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (aDragging)
				{
					// Pixels per second.
					aVelocityTracker.computeCurrentVelocity(1000);
					final float velocity = aVelocityTracker.getXVelocity();
					int diff = calculateViewHolderDiff(aStartX);
					// A fast fling pages even below half a page; a leftward, negative velocity
					// gives -1 and so the next page.
					if (diff == 0 && Math.abs(velocity) > aMinFlingVelocity * 4) diff = velocity < 0 ? -1 : 1;
					aDragging = false;
					snapTo(clampIndex(aIndex - diff), true);
				}
				aVelocityTracker.recycle();
				aVelocityTracker = null;
				return true;
			default:
				return true;
		}
	}

	/**
	 * Moves the selection to index and animates its page to rest; reports the change.
	 */
	private void snapTo(final int index, final boolean dragging)
	{
		// Positive diff moves back toward earlier broadcasts.
		final int diff = aIndex - index;
		if (diff != 0)
		{
			// aStartX is shifted first so the pages keep their place, then the animation runs from
			// there to 0.
			aStartX = calculateViewHolderShift(aStartX, diff);
			aIndex = index;
			layoutHolders();
			reportSelection(dragging);
		}
		// Animates aStartX to 0 over 250 ms, picked up frame by frame in computeScroll.
		aScroller.startScroll(aStartX, 0, -aStartX, 0, 250);
		setScrollState(SCROLL_STATE_SETTLING);
		postInvalidateOnAnimation();
	}

	private void reportSelection(final boolean dragging)
	{
		final IBroadcastProvider.BroadcastTarget target = aProvider == null ? null : aProvider.getBroadcastTarget(aIndex);
		final BroadcastNG broadcast = target != null ? target.broadcast : null;
		// Channel 0 when the selected index has no broadcast.
		if (aOnIndexChangedListener != null) aOnIndexChangedListener.onIndexChanged(broadcast != null ? broadcast.channelId : 0, aIndex, dragging);
		if (broadcast != null && aOnTimeChangedListener != null) aOnTimeChangedListener.onTimeChanged(broadcast.time, dragging);
	}

	@Override
	public void computeScroll()
	{
		// Only settling is animated; at the end aStartX is set to exactly 0 and the row goes idle.
		if (aScrollState == SCROLL_STATE_SETTLING)
		{
			if (aScroller.computeScrollOffset())
			{
				aStartX = aScroller.getCurrX();
				layoutHolders();
				postInvalidateOnAnimation();
			}
			else
			{
				aStartX = 0;
				layoutHolders();
				setScrollState(SCROLL_STATE_IDLE);
			}
		}
	}

	private void setScrollState(final int state)
	{
		if (aScrollState != state)
		{
			aScrollState = state;
			onScrollStateChanged();
		}
	}

	private void updateDraggable()
	{
		// Computed from the index alone and reported only on change.
		final boolean left = aIndex > 0;
		final boolean right = aIndex + 1 < getCount();
		if (left != aDraggableLeft || right != aDraggableRight)
		{
			aDraggableLeft = left;
			aDraggableRight = right;
			onDraggableChanged(left, right);
		}
	}

	/**
	 * The base of a page's holder.
	 */
	public abstract static class AbstractViewHolder
	{
		/**
		 * The view added to the row and laid out as the page.
		 */
		public final View itemView;

		protected AbstractViewHolder(final View itemView)
		{
			this.itemView = itemView;
		}

		/**
		 * Ignores the listener; subclasses override it to wire their clicks.
		 */
		protected void setOnBroadcastClickListener(final OnBroadcastClickListener listener)
		{
		}
	}

	/**
	 * Unused page holders, kept per row view class and shared by the rows of a list.
	 */
	public static class Recycler
	{
		/**
		 * Holders beyond this count per class are dropped, not pooled.
		 */
		private static final int MAX_PER_TYPE = 12;

		private final java.util.HashMap<Class<?>, ArrayList<AbstractViewHolder>> aPool = new java.util.HashMap<>();

		AbstractViewHolder get(final Class<?> type)
		{
			final ArrayList<AbstractViewHolder> list = aPool.get(type);
			// The holder put in last comes out first.
			return list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
		}

		void put(final Class<?> type, final AbstractViewHolder holder)
		{
			ArrayList<AbstractViewHolder> list = aPool.get(type);
			if (list == null) aPool.put(type, list = new ArrayList<>());
			// Only views already removed from their row are pooled, and each class's list stays at
			// MAX_PER_TYPE or below.
			if (list.size() < MAX_PER_TYPE && holder.itemView.getParent() == null) list.add(holder);
		}

		public void clear()
		{
			// Drops all pooled holders of every class.
			aPool.clear();
		}
	}
}
