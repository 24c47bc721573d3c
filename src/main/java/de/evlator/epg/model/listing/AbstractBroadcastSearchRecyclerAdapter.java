package de.evlator.epg.model.listing;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

/**
 * Search results: the broadcasts matching the criteria on the given channels from the given time
 * on.
 */
public abstract class AbstractBroadcastSearchRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	public void setData(final int time, final String all, final String title, final String description, final String actor, final int[] channelIds)
	{
		setBroadcastData(BroadcastDataNG.obtainSearch(time, all, title, description, actor, channelIds));
	}

	@Override
	protected final BroadcastDataListener createBroadcastDataListener()
	{
		return getBroadcastListenerImplementation();
	}

	protected BroadcastDataListener getBroadcastListenerImplementation()
	{
		return new BroadcastDataListener();
	}
}
