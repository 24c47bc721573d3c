package de.evlator.epg.model.listing;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.OnEmptyListener;
import de.evlator.epg.model.OnErrorListener;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Base of the broadcast listings. It holds one BroadcastDataNG (aData) registered with
 * BroadcastFactoryNG while the adapter is attached, flattens its rows into items (each broadcast of
 * a row is one item, a row without broadcasts is one placeholder item) and places ad rows at the
 * adapter positions where AdsFactory has a placement for getAdViewFlags().
 */
public abstract class AbstractBroadcastRecyclerAdapter extends RecyclerView.Adapter<AbstractBroadcastRecyclerAdapter.AbstractViewHolder>
{
	/** Position map entry of an ad row. Other entries are item indices. */
	static final int POSITION_AD = -1;

	private static final int SAVE_STATE_KEY = 0x7f0b0001;

	protected BroadcastDataNG aData;

	private final ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
	private BroadcastDataListener aDataListener;
	private final IBroadcastDataNGListener aDispatcher = new DataDispatcher();
	private boolean aLoaded;
	private final RecyclerView.OnScrollListener aScrollListener = new ScrollListener();
	private OnEmptyListener aOnEmptyListener;
	private OnErrorListener aOnErrorListener;
	private OnBroadcastClickListener aOnBroadcastClickListener;
	private final OnBroadcastClickListener aItemClickListener = new ItemClickListener();
	private boolean aEmpty;

	/* flattened items: row index and broadcast index (-1 for a row without broadcasts) */
	private int[] aItemRows = new int[0];
	private int[] aItemBroadcasts = new int[0];
	private int[] aPositions = new int[0];

	protected abstract AdsExtraData getAdsExtraData();

	/**
	 * The AdsFactory view type (with its extra bits) of the ad rows; 0 places no ads.
	 */
	protected abstract int getAdViewFlags();

	/**
	 * Pixels the list keeps above a position when it scrolls there (a pinned header, for example).
	 */
	protected int scrollPositionOffset(final int position)
	{
		return 0;
	}

	/*
	 * Data
	 */

	/**
	 * Switches to new data: the old data is released from the factory, the new one is followed and,
	 * while attached, enqueued.
	 */
	protected void setBroadcastData(final BroadcastDataNG data)
	{
		if (aData == data) return;

		if (aData != null)
		{
			aData.removeListener(aDispatcher);
			BroadcastFactoryNG.remove(aData);
		}

		aData = data;
		// without data there is nothing to load, and the list is empty
		aLoaded = data == null;

		if (aData != null)
		{
			if (aDataListener == null) aDataListener = createBroadcastDataListener();
			aData.addListener(aDispatcher);
			if (!aRecyclerViews.isEmpty()) BroadcastFactoryNG.enqueue(aData);
		}

		update();
	}

	protected BroadcastDataListener createBroadcastDataListener()
	{
		return new BroadcastDataListener();
	}

	/**
	 * Enqueues the data again so that the factory reloads what is outdated.
	 */
	public void triggerRefresh()
	{
		if (aData != null && !aRecyclerViews.isEmpty())
		{
			aData.strengthen();
			BroadcastFactoryNG.enqueue(aData);
		}
	}

	/**
	 * Rebuilds the items from aData, places the ads and notifies the list.
	 */
	protected void update()
	{
		rebuildItems();
		notifyDataSetChanged();
		final boolean empty = aLoaded && aPositions.length == 0;
		if (empty != aEmpty)
		{
			aEmpty = empty;
			if (aOnEmptyListener != null) aOnEmptyListener.onEmptyChanged(empty);
		}
		onChanged();
	}

	/**
	 * True once the current data finished or failed loading.
	 */
	protected boolean isLoaded()
	{
		return aLoaded;
	}

	/**
	 * Called while a list scrolls, with its first visible adapter position.
	 */
	protected void onScrolled(final int firstVisiblePosition, final boolean dragging)
	{
	}

	/**
	 * Called after every rebuild of the items.
	 */
	protected void onChanged()
	{
	}

	private BroadcastDataNG aItemsData;
	private BroadcastChannelNG[] aItemsRows;
	private int aItemsDone;

	/**
	 * Rebuilds the items when the data, its rows array or its done count changed since the last
	 * build (a listener may sort the rows and only notify the list).
	 */
	private void ensureItems()
	{
		final BroadcastDataNG data = aData;
		if (data != aItemsData || (data != null && (data.rows != aItemsRows || data.done != aItemsDone))) rebuildItems();
	}

	/**
	 * False lists one item per row instead of one per broadcast.
	 */
	protected boolean isFlatListing()
	{
		return true;
	}

	/**
	 * True orders the items by start time across rows instead of row by row.
	 */
	protected boolean isSortedByTime()
	{
		return false;
	}

	private void rebuildItems()
	{
		final BroadcastDataNG data = aData;
		aItemsData = data;
		aItemsRows = data != null ? data.rows : null;
		aItemsDone = data != null ? data.done : 0;
		final boolean flat = isFlatListing();
		final BroadcastChannelNG[] rows = data != null ? data.rows : null;
		int rowCount = data == null ? 0 : (rows != null ? rows.length : (data.rowChannelIds != null ? data.rowChannelIds.length : 0));

		int count = 0;
		for (int r = 0; r < rowCount; r++)
		{
			final BroadcastNG[] b = rows != null && rows[r] != null ? rows[r].broadcasts : null;
			count += flat && b != null && b.length > 0 ? b.length : 1;
		}

		final int[] itemRows = new int[count];
		final int[] itemBroadcasts = new int[count];
		int i = 0;
		for (int r = 0; r < rowCount; r++)
		{
			final BroadcastNG[] b = rows != null && rows[r] != null ? rows[r].broadcasts : null;
			if (flat && b != null && b.length > 0)
			{
				for (int n = 0; n < b.length; n++)
				{
					itemRows[i] = r;
					itemBroadcasts[i++] = n;
				}
			}
			else
			{
				itemRows[i] = r;
				itemBroadcasts[i++] = -1;
			}
		}

		if (flat && isSortedByTime() && rows != null) sortByTime(rows, itemRows, itemBroadcasts);

		aItemRows = itemRows;
		aItemBroadcasts = itemBroadcasts;
		aPositions = mapPositions(count, getAdViewFlags());
	}

	/**
	 * Stable insertion sort of the items by their broadcasts' start; placeholders keep their place
	 * relative to each other and go first.
	 */
	private static void sortByTime(final BroadcastChannelNG[] rows, final int[] itemRows, final int[] itemBroadcasts)
	{
		for (int i = 1; i < itemRows.length; i++)
		{
			final int r = itemRows[i];
			final int b = itemBroadcasts[i];
			final int time = itemTime(rows, r, b);
			int j = i;
			while (j > 0 && itemTime(rows, itemRows[j - 1], itemBroadcasts[j - 1]) > time)
			{
				itemRows[j] = itemRows[j - 1];
				itemBroadcasts[j] = itemBroadcasts[j - 1];
				j--;
			}
			itemRows[j] = r;
			itemBroadcasts[j] = b;
		}
	}

	private static int itemTime(final BroadcastChannelNG[] rows, final int row, final int broadcast)
	{
		final BroadcastNG b = broadcast < 0 || rows[row] == null || rows[row].broadcasts == null ? null : rows[row].broadcasts[broadcast];
		return b == null ? Integer.MIN_VALUE : b.time;
	}

	/**
	 * Lays out itemCount items and the ad rows between them: an adapter position where AdsFactory
	 * has a placement for adFlags holds an ad (entry POSITION_AD), every other position the next
	 * item (entry = item index). Two ads never follow each other and no ad comes after the last
	 * item.
	 */
	static int[] mapPositions(final int itemCount, final int adFlags)
	{
		int[] map = new int[itemCount + 4];
		int p = 0;
		int item = 0;
		boolean lastAd = false;
		while (item < itemCount)
		{
			if (p == map.length)
			{
				final int[] n = new int[map.length * 2];
				System.arraycopy(map, 0, n, 0, map.length);
				map = n;
			}
			if (adFlags != 0 && !lastAd && AdsFactory.hasPlacementAtPosition(p, adFlags))
			{
				map[p++] = POSITION_AD;
				lastAd = true;
			}
			else
			{
				map[p++] = item++;
				lastAd = false;
			}
		}
		final int[] result = new int[p];
		System.arraycopy(map, 0, result, 0, p);
		return result;
	}

	/**
	 * The item index at an adapter position, or -1 for an ad row or a position outside the list.
	 */
	protected int getItemIndex(final int position)
	{
		ensureItems();
		return position < 0 || position >= aPositions.length ? -1 : aPositions[position];
	}

	/**
	 * The adapter position of an item index, or -1.
	 */
	protected int getAdapterPosition(final int itemIndex)
	{
		ensureItems();
		for (int p = 0; p < aPositions.length; p++)
		{
			if (aPositions[p] == itemIndex) return p;
		}
		return -1;
	}

	protected int getItemRow(final int position)
	{
		final int item = getItemIndex(position);
		return item < 0 ? -1 : aItemRows[item];
	}

	/**
	 * The broadcast at an adapter position, or null for ad rows, placeholders and rows still
	 * loading.
	 */
	public BroadcastNG getItemBroadcast(final int position)
	{
		final int item = getItemIndex(position);
		if (item < 0 || aData == null || aData.rows == null) return null;
		final int n = aItemBroadcasts[item];
		final BroadcastChannelNG row = aData.rows.length > aItemRows[item] ? aData.rows[aItemRows[item]] : null;
		return n < 0 || row == null || row.broadcasts == null || row.broadcasts.length <= n ? null : row.broadcasts[n];
	}

	/**
	 * The channel of the item at an adapter position, 0 when unknown.
	 */
	protected int getItemChannelId(final int position)
	{
		final BroadcastNG b = getItemBroadcast(position);
		if (b != null && b.channelId != 0) return b.channelId;
		final int row = getItemRow(position);
		if (row < 0 || aData == null) return 0;
		if (aData.rowChannelIds != null && aData.rowChannelIds.length > row) return aData.rowChannelIds[row];
		if (aData.inChannelIds != null && aData.inChannelIds.length > row) return aData.inChannelIds[row];
		return 0;
	}

	/**
	 * True for items of streaming channels and stream broadcasts; they carry no date.
	 */
	public boolean isItemStream(final int position)
	{
		if (getItemIndex(position) < 0) return false;
		final BroadcastNG b = getItemBroadcast(position);
		if (b != null && b.isStreamBroadcast()) return true;
		final Channel channel = AbstractSession.getChannelById(getItemChannelId(position));
		return channel != null && channel.isStreaming;
	}

	/**
	 * The start time (seconds) of the item at a position, Integer.MIN_VALUE for stream items and 0
	 * for ad rows and items without a time.
	 */
	public int getItemTime(final int position)
	{
		if (getItemIndex(position) < 0) return 0;
		if (isItemStream(position)) return Integer.MIN_VALUE;
		final BroadcastNG b = getItemBroadcast(position);
		if (b != null) return b.time;
		final int row = getItemRow(position);
		return aData != null && aData.times != null && aData.times.length > row ? aData.times[row] : 0;
	}

	/**
	 * True where a new date header starts: the first dated (or stream) item and every item whose
	 * local day differs from the one of the item before it.
	 */
	public boolean isDayStart(final int position)
	{
		final int time = getItemTime(position);
		if (time == 0) return false;
		for (int p = position - 1; p >= 0; p--)
		{
			final int before = getItemTime(p);
			if (before == 0) continue;
			if (time == Integer.MIN_VALUE || before == Integer.MIN_VALUE) return time != before;
			return localDay(time) != localDay(before);
		}
		return true;
	}

	private static int localDay(final int time)
	{
		final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
		calendar.setTimeInMillis(1000L * time);
		return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Row backgrounds alternate by position.
	 */
	protected boolean isEvenPosition(final int position)
	{
		return (position & 1) == 0;
	}

	/*
	 * Empty and error state
	 */

	public boolean isEmpty()
	{
		return aEmpty;
	}

	/**
	 * Sets the empty state, refreshes the list and tells the OnEmptyListener when it changed.
	 */
	protected void notifyEmptyChanged(final boolean empty)
	{
		final boolean changed = aEmpty != empty;
		aEmpty = empty;
		aLoaded = true;
		if (empty)
		{
			aItemRows = new int[0];
			aItemBroadcasts = new int[0];
			aPositions = new int[0];
			aItemsData = aData;
			aItemsRows = aData != null ? aData.rows : null;
			aItemsDone = aData != null ? aData.done : 0;
		}
		notifyDataSetChanged();
		if (changed && aOnEmptyListener != null) aOnEmptyListener.onEmptyChanged(empty);
	}

	protected void notifyError(final String message)
	{
		if (aOnErrorListener != null) aOnErrorListener.onError(message);
	}

	public void setOnEmptyListener(final OnEmptyListener listener)
	{
		aOnEmptyListener = listener;
	}

	public void setOnErrorListener(final OnErrorListener listener)
	{
		aOnErrorListener = listener;
	}

	public void setOnBroadcastClickListener(final OnBroadcastClickListener listener)
	{
		if (aOnBroadcastClickListener != listener)
		{
			aOnBroadcastClickListener = listener;
			notifyDataSetChanged();
		}
	}

	protected OnBroadcastClickListener getOnBroadcastClickListener()
	{
		return aOnBroadcastClickListener == null ? null : aItemClickListener;
	}

	/**
	 * Makes the date decorations measure again, for example after the items changed.
	 */
	protected void clearItemDecorations()
	{
		for (RecyclerView recyclerView : aRecyclerViews)
		{
			recyclerView.invalidateItemDecorations();
		}
	}

	/**
	 * Scrolls every attached list to the adapter position, keeping scrollPositionOffset free above
	 * it.
	 */
	protected void scrollToPosition(final int position)
	{
		for (RecyclerView recyclerView : aRecyclerViews)
		{
			final RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
			if (lm instanceof androidx.recyclerview.widget.LinearLayoutManager)
			{
				((androidx.recyclerview.widget.LinearLayoutManager) lm).scrollToPositionWithOffset(position, scrollPositionOffset(position));
			}
			else
			{
				recyclerView.scrollToPosition(position);
			}
		}
	}

	/*
	 * State
	 */

	public void saveState(final SparseArray<Parcelable> state)
	{
		final Bundle bundle = new Bundle();
		onSaveState(bundle);
		if (!bundle.isEmpty()) state.put(SAVE_STATE_KEY, bundle);
	}

	public void restoreState(final SparseArray<Parcelable> state)
	{
		final Parcelable bundle = state.get(SAVE_STATE_KEY);
		if (bundle instanceof Bundle) onRestoreState((Bundle) bundle);
	}

	protected void onSaveState(final Bundle state)
	{
	}

	protected void onRestoreState(final Bundle state)
	{
	}

	/*
	 * RecyclerView.Adapter
	 */

	@Override
	public int getItemCount()
	{
		ensureItems();
		return aPositions.length;
	}

	/**
	 * 0 for broadcast rows; ad rows get 1 + the unique placement index, so an ad view is only
	 * reused for an equal placement.
	 */
	@Override
	public int getItemViewType(final int position)
	{
		if (getItemIndex(position) >= 0) return 0;
		return 1 + Math.max(0, AdsFactory.getUniquePlacementIndexAtPosition(position, getAdViewFlags()));
	}

	protected AdViewHolder createAdViewHolder(final ViewGroup parent)
	{
		final FrameLayout frame = new FrameLayout(parent.getContext());
		frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new AdViewHolder(frame);
	}

	@Override
	public void onBindViewHolder(@NonNull final AbstractViewHolder holder, final int position)
	{
		if (holder instanceof AdViewHolder)
		{
			((AdViewHolder) holder).bind(position, getAdViewFlags(), getAdsExtraData());
		}
		else if (holder instanceof AbstractBroadcastViewHolder)
		{
			final BroadcastNG broadcast = getItemBroadcast(position);
			holder.setOnBroadcastClickListener(getOnBroadcastClickListener());
			((AbstractBroadcastViewHolder) holder).update(broadcast, getItemChannelId(position),
					broadcast != null ? broadcast.afterId : Long.MIN_VALUE,
					broadcast != null ? broadcast.afterTime : 0,
					broadcast != null ? broadcast.getCleanAfterTitle() : null, false);
		}
	}

	@Override
	public void onViewRecycled(@NonNull final AbstractViewHolder holder)
	{
		holder.setOnBroadcastClickListener(null);
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);
		aRecyclerViews.add(recyclerView);
		recyclerView.addOnScrollListener(aScrollListener);
		if (aRecyclerViews.size() == 1 && aData != null)
		{
			aData.strengthen();
			BroadcastFactoryNG.enqueue(aData);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);
		recyclerView.removeOnScrollListener(aScrollListener);
		if (aRecyclerViews.remove(recyclerView) && aRecyclerViews.isEmpty()) onDetachedFromRecyclerViewLast(recyclerView);
	}

	/**
	 * Called when the adapter leaves its last RecyclerView; the data stops loading.
	 */
	protected void onDetachedFromRecyclerViewLast(@NonNull final RecyclerView recyclerView)
	{
		if (aData != null) BroadcastFactoryNG.remove(aData);
	}

	/**
	 * Follows aData: updates rebuild the list, a failure reaches the OnErrorListener, and a done
	 * load without rows switches to the empty state.
	 */
	protected class BroadcastDataListener implements IBroadcastDataNGListener
	{
		@Override
		public void onBroadcastDataStart(final BroadcastDataNG pData)
		{
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG pData)
		{
			if (aData == pData) update();
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage, final int pCode)
		{
			if (aData == pData)
			{
				notifyError(pMessage);
				update();
			}
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData)
		{
			if (aData == pData)
			{
				clearItemDecorations();
				update();
			}
		}
	}

	/**
	 * Marks the load state, then hands the callback to the (overridable) BroadcastDataListener.
	 */
	private class DataDispatcher implements IBroadcastDataNGListener
	{
		@Override
		public void onBroadcastDataStart(final BroadcastDataNG pData)
		{
			if (aData == pData) aLoaded = false;
			aDataListener.onBroadcastDataStart(pData);
		}

		@Override
		public void onBroadcastDataUpdate(final BroadcastDataNG pData)
		{
			aDataListener.onBroadcastDataUpdate(pData);
		}

		@Override
		public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pMessage, final int pCode)
		{
			if (aData == pData) aLoaded = true;
			aDataListener.onBroadcastDataFailed(pData, pMessage, pCode);
		}

		@Override
		public void onBroadcastDataDone(final BroadcastDataNG pData)
		{
			if (aData == pData) aLoaded = true;
			aDataListener.onBroadcastDataDone(pData);
		}
	}

	private class ScrollListener extends RecyclerView.OnScrollListener
	{
		private boolean dragging;

		@Override
		public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
		{
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING) dragging = true;
			else if (newState == RecyclerView.SCROLL_STATE_IDLE) dragging = false;
		}

		@Override
		public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy)
		{
			final View first = recyclerView.getChildCount() > 0 ? recyclerView.getChildAt(0) : null;
			final int position = first == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(first);
			if (position != RecyclerView.NO_POSITION) AbstractBroadcastRecyclerAdapter.this.onScrolled(position, dragging);
		}
	}

	private class ItemClickListener implements OnBroadcastClickListener
	{
		@Override
		public boolean onBroadcastClicked(final long broadcastId, final BroadcastDataNG data, final View view)
		{
			final OnBroadcastClickListener l = aOnBroadcastClickListener;
			return l != null && l.onBroadcastClicked(broadcastId, data != null ? data : aData, view);
		}

		@Override
		public boolean onBroadcastLongClicked(final long broadcastId, final BroadcastDataNG data, final View view)
		{
			final OnBroadcastClickListener l = aOnBroadcastClickListener;
			return l != null && l.onBroadcastLongClicked(broadcastId, data != null ? data : aData, view);
		}
	}

	/*
	 * View holders
	 */

	public abstract static class AbstractViewHolder extends RecyclerView.ViewHolder
	{
		protected AbstractViewHolder(final View itemView)
		{
			super(itemView);
		}

		protected void setOnBroadcastClickListener(final OnBroadcastClickListener listener)
		{
		}
	}

	/**
	 * Holds the ad view AdsFactory made for its position; a view of an equal placement is kept and
	 * only gets the new extra data.
	 */
	public static class AdViewHolder extends AbstractViewHolder
	{
		protected AdViewHolder(final View itemView)
		{
			super(itemView);
		}

		void bind(final int position, final int flags, final AdsExtraData extraData)
		{
			if (!(itemView instanceof ViewGroup)) return;
			final ViewGroup frame = (ViewGroup) itemView;
			final View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
			if (old != null && AdsFactory.equals(old, position, flags))
			{
				AdsFactory.setExtraData(old, extraData);
				return;
			}
			if (old != null)
			{
				AdsFactory.onDestroyAd(old);
				frame.removeAllViews();
			}
			final View ad = AdsFactory.createView(frame.getContext(), position, flags, extraData);
			if (ad != null) frame.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * A row showing one broadcast.
	 */
	public abstract static class AbstractBroadcastViewHolder extends AbstractViewHolder
	{
		protected AbstractBroadcastViewHolder(final View itemView)
		{
			super(itemView);
		}

		/**
		 * Shows the broadcast (null for a placeholder row) of the channel, with its successor.
		 */
		protected abstract void update(BroadcastNG broadcast, int channelId, long afterId, int afterTime, String afterTitle, boolean headerOnly);
	}

	/**
	 * A row paging through the broadcasts of one channel.
	 */
	public abstract static class AbstractProgramViewHolder extends AbstractViewHolder
	{
		protected AbstractProgramViewHolder(final View itemView)
		{
			super(itemView);
		}

		/**
		 * Shows the broadcast at index selection; liveIndex is the one running now (-1 if none).
		 */
		protected abstract void update(int selection, int liveIndex, IBroadcastProvider broadcastProvider);

		/**
		 * Shows the broadcast running at the hour and minute of the shown day, or selectIndex when no
		 * broadcast covers that time.
		 */
		protected abstract void update(int selectHour, int selectMinute, int selectIndex, IBroadcastProvider broadcastProvider);

		/**
		 * Rebinds what is shown.
		 */
		protected abstract void update();

		protected abstract void setOnTimeChangedListener(OnTimeChangedListener listener);

		protected abstract void setOnIndexChangedListener(OnIndexChangedListener listener);
	}
}
