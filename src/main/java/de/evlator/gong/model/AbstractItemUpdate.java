package de.evlator.gong.model;

/**
 * Result of merging one item into another: nothing changed, something changed, or the items
 * could not be merged (other class or other id).
 */
public enum AbstractItemUpdate
{
	SAME,
	UPDATE,
	FAILED
}
