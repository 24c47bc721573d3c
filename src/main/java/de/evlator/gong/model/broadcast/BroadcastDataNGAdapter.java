package de.evlator.gong.model.broadcast;

/**
 * Empty {@link IBroadcastDataNGListener}, so a listener overrides only the calls it needs.
 */
public abstract class BroadcastDataNGAdapter implements IBroadcastDataNGListener {

	@Override
	public void onBroadcastDataStart(BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG pData) {
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage, int pCode) {
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG pData) {
	}

}
