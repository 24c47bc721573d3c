package de.evlator.epg.model.listing;

import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

/**
 * The program of one channel around a time. Once loaded, the list scrolls to the broadcast running
 * at that time, and scrolling reports the time of the first visible broadcast.
 */
public abstract class AbstractBroadcastChannelRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	private int aChannelId;
	private int aTime;
	private int aReportedTime;
	private boolean aScrollPending;
	private OnTimeChangedListener aOnTimeChangedListener;

	/**
	 * Channel 0 resets the adapter to no data.
	 */
	public void setData(final int channelId, final int time)
	{
		if (channelId == aChannelId && time == aTime && aData != null) return;
		// a time this adapter reported itself while scrolling needs no reload
		if (channelId == aChannelId && time == aReportedTime && aData != null) return;
		aChannelId = channelId;
		aTime = time;
		aScrollPending = true;
		final Channel channel = AbstractSession.getChannelById(channelId);
		setBroadcastData(channelId == 0 ? null : BroadcastDataNG.obtainProgramByStation(time, false, channel != null && channel.isStreaming, channelId));
	}

	public void setOnTimeChangedListener(final OnTimeChangedListener listener)
	{
		aOnTimeChangedListener = listener;
	}

	@Override
	protected void onChanged()
	{
		super.onChanged();
		if (aScrollPending && isLoaded())
		{
			aScrollPending = false;
			final int position = findPositionAt(this, aTime);
			if (position > 0) scrollToPosition(position);
		}
	}

	@Override
	protected void onScrolled(final int firstVisiblePosition, final boolean dragging)
	{
		final int time = getItemTime(firstVisiblePosition);
		if (time > 0 && time != aReportedTime)
		{
			aReportedTime = time;
			if (aOnTimeChangedListener != null) aOnTimeChangedListener.onTimeChanged(time, dragging);
		}
	}

	/**
	 * The first adapter position whose broadcast runs at or after the time, or -1.
	 */
	static int findPositionAt(final AbstractBroadcastRecyclerAdapter adapter, final int time)
	{
		final int count = adapter.getItemCount();
		for (int p = 0; p < count; p++)
		{
			final BroadcastNG b = adapter.getItemBroadcast(p);
			if (b != null && (b.timeEnd > time || b.time >= time)) return p;
		}
		return -1;
	}
}
