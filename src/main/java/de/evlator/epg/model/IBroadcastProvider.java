package de.evlator.epg.model;

import de.evlator.gong.model.broadcast.BroadcastNG;

/**
 * Hands the broadcasts of one listing row to its view by index.
 */
public interface IBroadcastProvider
{
	/**
	 * One broadcast slot of a row. maybeLoading is set while the row's data may still change.
	 */
	class BroadcastTarget
	{
		public BroadcastNG broadcast;
		public boolean maybeLoading;
	}

	int getBroadcastCount();

	/**
	 * null for an index outside the row.
	 */
	BroadcastTarget getBroadcastTarget(int index);
}
