package de.evlator.ui.util;

/**
 * An adapter that shows only the items matching a text the user types.
 */
public interface ITextFilteredAdapter {

	/**
	 * @param pFilterText the text to match; null or empty shows every item
	 */
	void setFilterText(String pFilterText);
}
