package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;

/**
 * The other episodes of a broadcast's series on the detail screen, listed like the rebroadcasts.
 */
public class DetailMoreEpisodesView extends DetailRebroadcastsView {

	public DetailMoreEpisodesView(Context context) {
		super(context);
	}

	public DetailMoreEpisodesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SubBroadcastNG[] getItems(BroadcastNG broadcast) {
		return broadcast.moreEpisodes;
	}
}
