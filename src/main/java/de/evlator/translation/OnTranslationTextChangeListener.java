package de.evlator.translation;

/**
 * Listener contract for a change of a single translation key.
 */
public interface OnTranslationTextChangeListener {

	/**
	 * Will be called when a translation value is inserted, removed or changed.
	 * 
	 * @param pKey
	 *            The key of the translation value.
	 * @param pValue
	 *            The new value. It's <code>null</code> when the translation value is removed.
	 */
	void onTranslationTextChanged(String pKey, String pValue);

}
