package de.evlator.translation;

/**
 * How a {@link TranslationProvider} reports changed values to the translation service, which
 * passes them on to its {@link OnTranslationTextChangeListener}s.
 */
public interface TranslationServiceCallback {

	/**
	 * @param pValue
	 *            The new value, or null when the key was removed.
	 */
	void fireOnTranslationTextChanged(String pKey, String pValue);
}
