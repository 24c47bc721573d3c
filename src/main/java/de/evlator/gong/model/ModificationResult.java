package de.evlator.gong.model;

/**
 * Outcome of a change to the watch list. Activities pass it on as result code ordinal() + 1.
 */
public enum ModificationResult
{
	Nothing,
	Added,
	Changed,
	Removed,
	LimitReached,
	Failure
}
