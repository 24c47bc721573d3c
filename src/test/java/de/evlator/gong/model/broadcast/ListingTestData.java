package de.evlator.gong.model.broadcast;

/**
 * Test helper: answers or fails a BroadcastDataNG the way BroadcastFactoryNG does, without a
 * server.
 */
public final class ListingTestData
{
	private ListingTestData()
	{
	}

	public static BroadcastNG broadcast(final long id, final int channelId, final int time, final int timeEnd)
	{
		final BroadcastNG b = new BroadcastNG();
		b.id = id;
		b.channelId = (short) channelId;
		b.time = time;
		b.timeEnd = timeEnd;
		return b;
	}

	/**
	 * Sets one row per channel and tells the listeners the load is done.
	 */
	public static void answer(final BroadcastDataNG data, final int[] channelIds, final BroadcastNG[][] rows)
	{
		final BroadcastChannelNG[] r = new BroadcastChannelNG[rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			r[i] = new BroadcastChannelNG(channelIds[i], rows[i]);
		}
		data.rows = r;
		data.rowChannelIds = channelIds.clone();
		data.rowCount = rows.length;
		data.done = rows.length;
		for (IBroadcastDataNGListener l : data.listeners())
		{
			l.onBroadcastDataUpdate(data);
			l.onBroadcastDataDone(data);
		}
	}

	public static void fail(final BroadcastDataNG data, final String message)
	{
		for (IBroadcastDataNGListener l : data.listeners())
		{
			l.onBroadcastDataFailed(data, message, 500);
		}
	}
}
