package de.evlator.epg.model.listing;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

/**
 * The streaming offer of one provider channel.
 */
public abstract class AbstractBroadcastStreamingChannelRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	private int aChannelId;

	/**
	 * Loads the channel's offer; the same channel again keeps the data.
	 */
	public void setData(final int channelId)
	{
		if (aChannelId == channelId && aData != null) return;
		aChannelId = channelId;
		setBroadcastData(channelId == 0 ? null : BroadcastDataNG.obtainStreaming(new int[]{channelId}));
	}
}
