package de.evlator.epg.model;

/**
 * Told when loading listing data failed; message may be null.
 */
public interface OnErrorListener
{
	void onError(String message);
}
