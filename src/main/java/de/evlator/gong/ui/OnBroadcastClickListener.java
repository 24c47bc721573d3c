package de.evlator.gong.ui;

import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

/**
 * Taps on a broadcast in a listing or detail view. Each method returns true when it handled the tap; an
 * implementation may handle only one of them.
 */
public interface OnBroadcastClickListener {

	/**
	 * @param data the listing data the broadcast came from, null when unknown
	 */
	default boolean onBroadcastClicked(long broadcastId, BroadcastDataNG data, View view) {
		return false;
	}

	default boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG data, View view) {
		return false;
	}
}
