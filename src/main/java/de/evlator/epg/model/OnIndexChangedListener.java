package de.evlator.epg.model;

/**
 * Told when the selected broadcast of a channel row changes, dragging while the user still drags.
 */
public interface OnIndexChangedListener
{
	void onIndexChanged(int channelId, int index, boolean dragging);
}
