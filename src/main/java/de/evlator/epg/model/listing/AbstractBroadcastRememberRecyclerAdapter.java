package de.evlator.epg.model.listing;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

import java.util.Arrays;

/**
 * The remembered broadcasts (one row each); the data is obtained on creation.
 */
public abstract class AbstractBroadcastRememberRecyclerAdapter extends AbstractBroadcastRecyclerAdapter
{
	protected AbstractBroadcastRememberRecyclerAdapter()
	{
		setBroadcastData(BroadcastDataNG.obtainRememberBroadcasts());
	}

	/**
	 * The remembered broadcasts may have changed meanwhile: a list of other watch items is obtained
	 * anew, the same list is only refreshed.
	 */
	@Override
	public void triggerRefresh()
	{
		final BroadcastDataNG data = BroadcastDataNG.obtainRememberBroadcasts();
		if (aData == null || !sameIds(aData.broadcastIds, data.broadcastIds)) setBroadcastData(data);
		super.triggerRefresh();
	}

	/** The same ids in any order (a subclass may have sorted the rows). */
	private static boolean sameIds(final long[] a, final long[] b)
	{
		if (a == null || b == null) return a == b;
		final long[] x = a.clone();
		final long[] y = b.clone();
		Arrays.sort(x);
		Arrays.sort(y);
		return Arrays.equals(x, y);
	}

	@Override
	protected final BroadcastDataListener createBroadcastDataListener()
	{
		return getBroadcastDataListenerImpl();
	}

	protected BroadcastDataListener getBroadcastDataListenerImpl()
	{
		return new BroadcastDataListener();
	}
}
