package de.evlator.epg.model;

import de.evlator.gong.model.broadcast.ShortBroadcastInfo;

/**
 * Told about remembered broadcasts that the data source no longer knows.
 */
public interface IOnMissingBroadcastsListener
{
	void onMissingBroadcasts(ShortBroadcastInfo[] broadcasts);
}
