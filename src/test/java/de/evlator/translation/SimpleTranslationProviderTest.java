/*
 * Checks which keys the SimpleTranslationProvider singleton reports to its
 * TranslationServiceCallback whenever setTranslations replaces the whole map. A TreeMap records
 * the last value per key, so the expected strings come out sorted.
 */
package de.evlator.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleTranslationProviderTest {

	/**
	 * Reads the arguments as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * at the last key.
	 */
	private static Map<String, String> map(String... pKeysAndValues) {
		final Map<String, String> map = new HashMap<>();
		for (int i = 0; i < pKeysAndValues.length; i += 2) {
			map.put(pKeysAndValues[i], pKeysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void callbackHearsOnlyRealChanges() {
		final TreeMap<String, String> fired = new TreeMap<>();
		final TranslationProvider provider = SimpleTranslationProvider.getInstance();
		provider.setTranslationServiceCallback(new TranslationServiceCallback() {
			@Override
			public void fireOnTranslationTextChanged(String pKey, String pValue) {
				fired.put(pKey, pValue);
			}
		});
		final SimpleTranslationProvider simple = (SimpleTranslationProvider) provider;

		simple.setTranslations(map("title", "Titel", "end", "Ende"));
		// On the first set, keys come back upper-cased and each reported value equals its key, not
		// the translation, while getString returns the translation.
		assertEquals("{END=END, TITLE=TITLE}", fired.toString());
		assertEquals("Titel", provider.getString("TITLE"));

		fired.clear();
		simple.setTranslations(map("TITLE", "Titel", "END", "Schluss", "NEW", "Neu"));
		// TITLE keeps its value and is not reported; END changed and NEW was added.
		assertEquals("{END=Schluss, NEW=Neu}", fired.toString());

		fired.clear();
		simple.setTranslations(map("TITLE", "Titel"));
		// Keys missing from the new map are reported with null, and getText then returns the key
		// itself.
		assertEquals("{END=null, NEW=null}", fired.toString());
		assertFalse(provider.hasKey("END"));
		assertEquals("END", provider.getText("END"));

		fired.clear();
		// Registering a key reports its current value only when the second argument is true.
		provider.onTranslationKeyRegistered("TITLE", true);
		provider.onTranslationKeyRegistered("OTHER", false);
		assertEquals("{TITLE=Titel}", fired.toString());
	}
}
