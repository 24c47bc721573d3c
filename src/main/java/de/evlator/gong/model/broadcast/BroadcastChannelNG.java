package de.evlator.gong.model.broadcast;

/**
 * One row of a {@link BroadcastDataNG}: the broadcasts of a channel, ordered by time.
 */
public class BroadcastChannelNG {

	public final int channelId;

	public BroadcastNG[] broadcasts;

	BroadcastChannelNG(int pChannelId, BroadcastNG[] pBroadcasts) {
		channelId = pChannelId;
		broadcasts = pBroadcasts;
	}

}
