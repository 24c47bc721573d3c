package de.evlator.net;

/**
 * Told when the device loses or regains its network connection.
 */
public interface INetworkListener {

	void onNetworkDown();

	void onNetworkUp();
}
