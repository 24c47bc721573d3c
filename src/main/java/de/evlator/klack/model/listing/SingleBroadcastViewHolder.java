/*
 * Wraps one broadcast list row and forwards the highlight, after-item, click-listener and update
 * calls to it. The calls reach the view only when the inflated view is a ListingBroadcastItemView;
 * for any other view, every call does nothing.
 */
package de.evlator.klack.model.listing;

import android.view.View;

import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.ui.ListingBroadcastItemView;

class SingleBroadcastViewHolder extends AbstractBroadcastRecyclerAdapter.AbstractBroadcastViewHolder
{
	private ListingBroadcastItemView broadcastView;

	SingleBroadcastViewHolder(View itemView)
	{
		super(itemView);
		if (itemView instanceof ListingBroadcastItemView) broadcastView = (ListingBroadcastItemView)itemView;
	}

	void setWatchItemHighlightEnabled(boolean enabled)
	{
		if (broadcastView != null) broadcastView.setWatchItemHighlightEnabled(enabled);
	}

	void setAfterItemEnabled(boolean enabled)
	{
		if (broadcastView != null) broadcastView.setAfterItemEnabled(enabled);
	}

	@Override
	protected void setOnBroadcastClickListener(OnBroadcastClickListener listener)
	{
		if (broadcastView != null) broadcastView.setOnBroadcastClickListener(listener);
	}

	@Override
	protected void update(BroadcastNG broadcast, int weekDay, long rangeStart, int dayStart, String channelName, boolean refresh)
	{
		// The refresh argument is not forwarded; the view is always updated with false.
		if (broadcastView != null) broadcastView.update(broadcast, weekDay, rangeStart, dayStart, channelName, false);
	}
}
