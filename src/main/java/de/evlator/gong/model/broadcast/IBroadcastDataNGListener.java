package de.evlator.gong.model.broadcast;

/**
 * Receives the loading steps of a {@link BroadcastDataNG} enqueued at the {@link BroadcastFactoryNG}.
 * All calls arrive on the main thread.
 */
public interface IBroadcastDataNGListener {

	/** A request for the data was sent. */
	void onBroadcastDataStart(BroadcastDataNG pData);

	/** The data received new content (broadcast or rows). */
	void onBroadcastDataUpdate(BroadcastDataNG pData);

	/**
	 * The request failed. pMessage may be null; pCode is the HTTP status, or -1 without one.
	 */
	void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage, int pCode);

	/** Loading finished; follows the last update. */
	void onBroadcastDataDone(BroadcastDataNG pData);

}
