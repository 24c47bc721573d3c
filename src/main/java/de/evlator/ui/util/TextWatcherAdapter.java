package de.evlator.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A {@link TextWatcher} with no-op methods, so callers override only what they need.
 */
public abstract class TextWatcherAdapter implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence pText, int pStart, int pCount, int pAfter) {
	}

	@Override
	public void onTextChanged(CharSequence pText, int pStart, int pBefore, int pCount) {
	}

	@Override
	public void afterTextChanged(Editable pText) {
	}
}
