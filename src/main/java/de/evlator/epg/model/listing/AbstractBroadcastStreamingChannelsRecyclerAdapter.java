package de.evlator.epg.model.listing;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

import java.util.Arrays;

/**
 * The streaming offer of several provider channels, one after the other.
 */
public abstract class AbstractBroadcastStreamingChannelsRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	private int[] aChannelIds;

	/**
	 * Loads the channels' offer; the same channels again keep the data.
	 */
	public void setData(final int[] channelIds)
	{
		if (aData != null && Arrays.equals(aChannelIds, channelIds)) return;
		aChannelIds = channelIds == null ? null : channelIds.clone();
		setBroadcastData(channelIds == null || channelIds.length == 0 ? null : BroadcastDataNG.obtainStreaming(aChannelIds));
	}
}
