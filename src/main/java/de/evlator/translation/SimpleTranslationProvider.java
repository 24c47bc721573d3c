/*
 * Holds one process-wide table of translations keyed by upper-cased key and tells a single
 * optional TranslationServiceCallback about every key whose value changes. setTranslations merges
 * a new map into the table; the lookup methods read the table through a local copy of the field
 * and fall back to a default, which for the one-argument forms is the key itself.
 */
package de.evlator.translation;

import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SimpleTranslationProvider implements TranslationProvider {

	private static SimpleTranslationProvider sInstance;
	
	/**
	 * Stays null until setTranslations gets a non-empty map; all keys are stored upper-cased.
	 */
	private SimpleArrayMap<String, String> aTranslations;

	private TranslationServiceCallback aCallback;
	
	private SimpleTranslationProvider() {
		// private
	}
	
	public static SimpleTranslationProvider getInstance() {
		if (sInstance == null) {
			synchronized (SimpleTranslationProvider.class) {
				if (sInstance == null) {
					sInstance = new SimpleTranslationProvider();
				}
			}
		}
		
		return sInstance;
	}
	
	public void setTranslations(Map<String, String> pTranslations) {
		SimpleArrayMap<String, String> translations = aTranslations;
		TranslationServiceCallback callback = aCallback;

		// A non-empty table is merged in place; otherwise a new table is built further below.
		if ((translations != null) && !translations.isEmpty()) {
			HashSet<String> keysToPush = null;

			if ((pTranslations != null) && !pTranslations.isEmpty()) {
				boolean aggressiveCS = false;
				String lKey, lValue;
				String uKey, uValue;
				int idx;

				// 1st iteration for conservative changes
				for (Map.Entry<String, String> entry : pTranslations.entrySet()) {
					lKey = entry.getKey();
					if (TextUtils.isEmpty(lKey)) {
						continue;
					}

					lValue = entry.getValue();
					// Locale.ENGLISH keeps the upper-casing independent of the device locale.
					uKey = lKey.toUpperCase(Locale.ENGLISH);
					uValue = lValue;

					// A different String object from toUpperCase turns on the case-insensitive
					// search in the second pass.
					if (!aggressiveCS && (uKey != lKey)) {
						aggressiveCS = true;
					}

					idx = translations.indexOfKey(uKey);
					if (idx >= 0) {
						// An equal value changes nothing and is not reported; null removes a known
						// key and is skipped for an unknown one.
						if (TextUtils.equals(uValue, translations.valueAt(idx))) {
							continue;
						} else if (uValue == null) {
							translations.removeAt(idx);
						} else {
							translations.setValueAt(idx, uValue);
						}
					} else {
						if (uValue == null) {
							continue;
						} else {
							translations.put(uKey, uValue);
						}
					}

					if (keysToPush == null) {
						keysToPush = new HashSet<String>();
					}
					keysToPush.add(uKey);
				}

				// 2nd iteration for removing not longer supported translations
				Iterator<Map.Entry<String, String>> translationsEntryIterator;
				// Runs backwards so that removeAt(i) does not shift indices still to be visited.
				for (int i = translations.size() - 1; i >= 0; --i) {
					lKey = translations.keyAt(i);
					// A stored key stays if it was just written, appears verbatim in the new map,
					// or, with aggressiveCS, matches a new key ignoring case; stored 'HELLO' is
					// kept for a new key 'hello'.
					if (((keysToPush != null) && keysToPush.contains(lKey)) || pTranslations.containsKey(lKey)) {
						continue;
					} else if (aggressiveCS) {
						translationsEntryIterator = pTranslations.entrySet().iterator();
						while (translationsEntryIterator.hasNext()) {
							if (de.evlator.text.TextUtils.equalsIgnoreCase(translationsEntryIterator.next().getKey(), lKey)) {
								lKey = null;
								break;
							}
						}
						if (lKey == null) {
							continue;
						}
					}

					translations.removeAt(i);
					if (keysToPush == null) {
						keysToPush = new HashSet<String>();
					}
					keysToPush.add(lKey);
				}

				// Removed keys are fired with null because the table no longer holds them.
				if ((keysToPush != null) && !keysToPush.isEmpty() && (callback != null)) {
					for (String key : keysToPush) {
						callback.fireOnTranslationTextChanged(key, translations.get(key));
					}
				}
			} else {
				// A null or empty map drops the whole table, and each old key is fired with itself
				// as value.
				aTranslations = null;
				if (callback != null) {
					String key;
					for (int i = translations.size() - 1; i >= 0; --i) {
						key = translations.keyAt(i);
						callback.fireOnTranslationTextChanged(key, key);
					}
				}
			}
		} else {
			if ((pTranslations != null) && !pTranslations.isEmpty()) {
				String lKey, lValue;
				for (Map.Entry<String, String> entry : pTranslations.entrySet()) {
					lKey = entry.getKey();
					if (TextUtils.isEmpty(lKey)) {
						continue;
					}
					
					lValue = entry.getValue();
					if (lValue == null) {
						continue;
					}
					
					if (translations == null) {
						translations = new SimpleArrayMap<>();
					}
					translations.put(lKey.toUpperCase(Locale.ENGLISH), lValue);
				}

				// The table is published only if at least one entry had a non-empty key and a
				// non-null value; each key is then fired with itself as value.
				if ((translations != null) && !translations.isEmpty()) {
					aTranslations = translations;
					if (callback != null) {
						String key;
						for (int i = translations.size() - 1; i >= 0; --i) {
							key = translations.keyAt(i);
							callback.fireOnTranslationTextChanged(key, key);
						}
					}
				}
			}
		}
	}

	@Override
	public void onTranslationKeyRegistered(String pKey, boolean pRequired) {
		TranslationServiceCallback callback;
		
		// Only required keys are pushed at once, via getString, so an untranslated key is sent as
		// itself.
		if (pRequired && ((callback = aCallback) != null)) {
			callback.fireOnTranslationTextChanged(pKey, getString(pKey));
		}
	}

	@Override
	public void onTranslationKeyUnregistered(String pKey, boolean pRequired) {
		
	}

	@Override
	public boolean hasKey(String pKey) {
		SimpleArrayMap<String, String> translations = aTranslations;
		// The key is looked up as given, so it must already be upper case to match a stored key.
		return (translations != null) && (translations.indexOfKey(pKey) >= 0);
	}

	@Override
	public CharSequence getText(String pKey) {
		return getText(pKey, pKey);
	}

	@Override
	public CharSequence getText(String pKey, CharSequence pDefault) {
		SimpleArrayMap<String, String> translations = aTranslations;
		if ((translations == null) || translations.isEmpty()) {
			return pDefault;
		}
		
		int idx = translations.indexOfKey(pKey);
		if (idx >= 0) {
			return translations.valueAt(idx);
		}
		
		return pDefault;
	}

	@Override
	public String getString(String pKey) {
		return getString(pKey, pKey);
	}

	@Override
	public String getString(String pKey, String pDefault) {
		SimpleArrayMap<String, String> translations = aTranslations;
		if ((translations == null) || translations.isEmpty()) {
			return pDefault;
		}
		
		int idx = translations.indexOfKey(pKey);
		if (idx >= 0) {
			return translations.valueAt(idx);
		}
		
		return pDefault;
	}

	@Override
	public synchronized void setTranslationServiceCallback(TranslationServiceCallback pCallback) {
		// Once a non-null callback is set, every further call throws IllegalStateException.
		if (aCallback != null) {
			throw new IllegalStateException();
		} else {
			aCallback = pCallback;
		}
	}

}
