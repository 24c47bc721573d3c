package de.evlator.translation;

/**
 * Source of translated texts by key. The translation service registers the keys its views use
 * and is told through its callback when a value changes.
 */
public interface TranslationProvider {

	/**
	 * A view started to use the key. For a required key the provider pushes the current value at
	 * once.
	 */
	void onTranslationKeyRegistered(String pKey, boolean pRequired);

	/**
	 * The key is no longer used by the view that registered it.
	 */
	void onTranslationKeyUnregistered(String pKey, boolean pRequired);

	boolean hasKey(String pKey);

	/**
	 * The translation, or the key itself when there is none.
	 */
	CharSequence getText(String pKey);

	CharSequence getText(String pKey, CharSequence pDefault);

	/**
	 * The translation, or the key itself when there is none.
	 */
	String getString(String pKey);

	String getString(String pKey, String pDefault);

	/**
	 * Connects the provider with the service that receives its changes; only once.
	 */
	void setTranslationServiceCallback(TranslationServiceCallback pCallback);
}
