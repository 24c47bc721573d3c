package de.evlator.ui.util;

/**
 * Characters with a meaning for text layout ({@link TextStruct} breaks lines at soft hyphens and
 * ends cut text with the ellipsis).
 */
public final class TextLayoutHelper {

	public static final char SOFT_HYPHEN = '\u00AD';
	public static final String SOFT_HYPHEN_SEQ = String.valueOf(SOFT_HYPHEN);
	public static final char ELLIPSIS = '\u2026';
	public static final String ELLIPSIS_SEQ = String.valueOf(ELLIPSIS);

	private TextLayoutHelper() {
	}
}
