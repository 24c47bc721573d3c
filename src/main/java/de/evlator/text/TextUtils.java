/*
 * Compares two character sequences without regard to case, treating the same object or two nulls
 * as equal and a single null as unequal.
 */
package de.evlator.text;

public class TextUtils {

	/**
	 * Creates a new instance of this class.
	 */
	private TextUtils() {

	}

	public static boolean equalsIgnoreCase(CharSequence pSequence1, CharSequence pSequence2) {
		if (pSequence1 == pSequence2) {
			return true;
		} else if ((pSequence1 == null) || (pSequence2 == null)) {
			return false;
		} else {
			int len = pSequence1.length();
			if (len != pSequence2.length()) {
				return false;
			} else {
				if ((pSequence1 instanceof String) && (pSequence2 instanceof String)) {
					return ((String)pSequence1).equalsIgnoreCase((String)pSequence2);
				}
				// Walks from the last index to the first; a pair matches if the chars are equal or
				// their upper-case forms are, so 'a' and 'A' match.
				while ((len--) > 0) {
					char c1 = pSequence1.charAt(len);
					char c2 = pSequence2.charAt(len);
					if ((c1 != c2) && (Character.toUpperCase(c1) != Character.toUpperCase(c2))) {
						return false;
					}
				}
			}
		}
		return true;
	}

}
