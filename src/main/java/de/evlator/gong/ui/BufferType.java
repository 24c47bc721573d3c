package de.evlator.gong.ui;

/**
 * How a text view keeps its text: as given, as spannable or as editable (the kinds of
 * android.widget.TextView.BufferType, which the text views of this package override with).
 */
public enum BufferType {
	NORMAL, SPANNABLE, EDITABLE
}
