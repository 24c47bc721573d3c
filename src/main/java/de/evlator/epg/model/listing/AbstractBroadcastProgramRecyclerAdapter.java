package de.evlator.epg.model.listing;

import android.os.Bundle;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;

import java.util.Arrays;
import java.util.Calendar;

/**
 * The program of a channel group: one row per channel, each paging through that channel's
 * broadcasts. A row starts at the broadcast running at the listing's time; paging a row reports
 * its channel and index and the new broadcast's time.
 */
public abstract class AbstractBroadcastProgramRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	private int[] aChannelIds;
	private int aTime;
	private int aReportedTime;
	/** Index chosen per channel id; channels not in it start at the listing's time. */
	private final SparseIntArray aIndices = new SparseIntArray();
	private OnTimeChangedListener aOnTimeChangedListener;
	private OnIndexChangedListener aOnIndexChangedListener;

	private final OnIndexChangedListener aRowIndexListener = (channelId, index, dragging) ->
	{
		if (channelId != 0) aIndices.put(channelId, index);
		if (aOnIndexChangedListener != null) aOnIndexChangedListener.onIndexChanged(channelId, index, dragging);
	};

	private final OnTimeChangedListener aRowTimeListener = (time, dragging) ->
	{
		aReportedTime = time;
		if (aOnTimeChangedListener != null) aOnTimeChangedListener.onTimeChanged(time, dragging);
	};

	/**
	 * New channels load new data. A new time that no row reported itself moves every row to the
	 * broadcast running then; a time outside the loaded data loads again.
	 */
	public void setData(final int[] channelIds, final int time)
	{
		if (aData != null && Arrays.equals(channelIds, aChannelIds))
		{
			if (time == aTime || time == aReportedTime)
			{
				aTime = time;
				return;
			}
			aTime = time;
			aIndices.clear();
			if (covers(aData, time))
			{
				notifyDataSetChanged();
				return;
			}
		}
		aChannelIds = channelIds == null ? null : channelIds.clone();
		aTime = time;
		aIndices.clear();
		setBroadcastData(channelIds == null || channelIds.length == 0 ? null : BroadcastDataNG.obtainProgram(time, aChannelIds));
	}

	private static boolean covers(final BroadcastDataNG data, final int time)
	{
		if (data.rows == null) return false;
		for (BroadcastChannelNG row : data.rows)
		{
			final BroadcastNG[] b = row != null ? row.broadcasts : null;
			if (b != null && b.length > 0 && b[0] != null && b[b.length - 1] != null && b[0].time <= time && b[b.length - 1].timeEnd > time) return true;
		}
		return false;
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
	 * The shown index per channel id for every loaded row.
	 */
	public SparseIntArray getIndices()
	{
		final SparseIntArray result = new SparseIntArray();
		if (aData == null || aData.rowChannelIds == null) return result;
		for (int r = 0; r < aData.rowChannelIds.length; r++)
		{
			final int channelId = aData.rowChannelIds[r];
			final int index = aIndices.get(channelId, -1);
			result.put(channelId, index >= 0 ? index : indexAt(r, aTime));
		}
		return result;
	}

	public void scrollToTop()
	{
		scrollToPosition(0);
	}

	@Override
	protected boolean isFlatListing()
	{
		return false;
	}

	/**
	 * The index of the broadcast running at the time in a row: the last one starting at or before
	 * it, 0 when all start later, -1 for a row without broadcasts.
	 */
	int indexAt(final int row, final int time)
	{
		final BroadcastNG[] b = aData != null && aData.rows != null && aData.rows.length > row && aData.rows[row] != null ? aData.rows[row].broadcasts : null;
		if (b == null || b.length == 0) return -1;
		int index = 0;
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] != null && b[i].time <= time) index = i;
		}
		return index;
	}

	@Override
	public void onBindViewHolder(@NonNull final AbstractViewHolder holder, final int position)
	{
		if (!(holder instanceof AbstractProgramViewHolder))
		{
			super.onBindViewHolder(holder, position);
			return;
		}
		final AbstractProgramViewHolder vh = (AbstractProgramViewHolder) holder;
		final int row = getItemRow(position);
		final IBroadcastProvider provider = new RowProvider(row);
		vh.setOnBroadcastClickListener(getOnBroadcastClickListener());
		vh.setOnTimeChangedListener(aRowTimeListener);
		vh.setOnIndexChangedListener(aRowIndexListener);

		final int channelId = getItemChannelId(position);
		final int now = (int) (System.currentTimeMillis() / 1000L);
		final int stored = aIndices.get(channelId, -1);
		final int index = Math.max(0, stored >= 0 ? stored : indexAt(row, aTime));
		if (stored >= 0)
		{
			vh.update(index, indexAt(row, now), provider);
		}
		else
		{
			final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
			calendar.setTimeInMillis(1000L * aTime);
			vh.update(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), index, provider);
		}
	}

	@Override
	protected void onSaveState(final Bundle state)
	{
		state.putInt("time", aTime);
		final int[] keys = new int[aIndices.size()];
		final int[] values = new int[aIndices.size()];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = aIndices.keyAt(i);
			values[i] = aIndices.valueAt(i);
		}
		state.putIntArray("channels", keys);
		state.putIntArray("indices", values);
	}

	@Override
	protected void onRestoreState(final Bundle state)
	{
		final int[] keys = state.getIntArray("channels");
		final int[] values = state.getIntArray("indices");
		if (keys == null || values == null || keys.length != values.length) return;
		aIndices.clear();
		for (int i = 0; i < keys.length; i++)
		{
			aIndices.put(keys[i], values[i]);
		}
		notifyDataSetChanged();
	}

	/**
	 * Describes the listing for tracking: its time and channels.
	 */
	@NonNull
	@Override
	public String toString()
	{
		return "time=" + aTime + ";channels=" + (aChannelIds == null ? 0 : aChannelIds.length);
	}

	/**
	 * The broadcasts of one row; a target of a row that is still loading may be filled later.
	 */
	private final class RowProvider implements IBroadcastProvider
	{
		private final int row;

		RowProvider(final int row)
		{
			this.row = row;
		}

		private BroadcastNG[] broadcasts()
		{
			return aData != null && aData.rows != null && row >= 0 && aData.rows.length > row && aData.rows[row] != null ? aData.rows[row].broadcasts : null;
		}

		@Override
		public int getBroadcastCount()
		{
			final BroadcastNG[] b = broadcasts();
			return b == null ? 0 : b.length;
		}

		@Override
		public BroadcastTarget getBroadcastTarget(final int index)
		{
			final BroadcastNG[] b = broadcasts();
			if (b == null || index < 0 || index >= b.length) return null;
			final BroadcastTarget target = new BroadcastTarget();
			target.broadcast = b[index];
			target.maybeLoading = !isLoaded();
			return target;
		}
	}
}
