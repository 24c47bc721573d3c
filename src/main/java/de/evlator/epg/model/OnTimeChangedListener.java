package de.evlator.epg.model;

/**
 * Told when the time shown by a listing changes (seconds since the epoch), dragging while the
 * user still drags.
 */
public interface OnTimeChangedListener
{
	void onTimeChanged(int time, boolean dragging);
}
