package de.evlator.epg.model;

/**
 * Told when a listing becomes empty or stops being empty.
 */
public interface OnEmptyListener
{
	void onEmptyChanged(boolean empty);
}
