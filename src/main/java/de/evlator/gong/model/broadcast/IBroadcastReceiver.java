package de.evlator.gong.model.broadcast;

/**
 * A view that shows (part of) one broadcast; null clears it.
 */
public interface IBroadcastReceiver {

	void setBroadcast(BroadcastNG pBroadcast);

}
