package de.evlator.epg.model.listing;

import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.gong.model.broadcast.BroadcastDataNG;

import java.util.Arrays;

/**
 * The broadcasts of one genre on the given channels from a time on. Scrolling reports the time of
 * the first visible broadcast.
 */
public abstract class AbstractBroadcastGenreRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	/** The genre shown, -1 for none. */
	protected int aGenreId = -1;

	private int[] aChannelIds;
	private int aTime;
	private int aReportedTime;
	private OnTimeChangedListener aOnTimeChangedListener;

	public void setData(final int[] channelIds, final int genreId, final int time)
	{
		if (aData != null && genreId == aGenreId && Arrays.equals(channelIds, aChannelIds) && (time == aTime || time == aReportedTime)) return;
		aChannelIds = channelIds == null ? null : channelIds.clone();
		aGenreId = genreId;
		aTime = time;
		setBroadcastData(genreId < 0 || channelIds == null ? null : BroadcastDataNG.obtainGenre(time, genreId, aChannelIds));
	}

	public void setOnTimeChangedListener(final OnTimeChangedListener listener)
	{
		aOnTimeChangedListener = listener;
	}

	/**
	 * The genre's broadcasts of all channels in the order they start.
	 */
	@Override
	protected boolean isSortedByTime()
	{
		return true;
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
}
