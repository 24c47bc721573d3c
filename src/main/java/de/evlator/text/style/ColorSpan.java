/*
 * Sets the paint colour for its range when the text is drawn, leaving measuring and layout
 * unchanged.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Draws the text in one colour (ARGB).
 */
public class ColorSpan extends CharacterStyle implements UpdateAppearance {

	private final int mColor;

	public ColorSpan(int pColor) {
		mColor = pColor;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		// Replaces whatever colour the paint had for this range, including the view's own text
		// colour.
		pPaint.setColor(mColor);
	}
}
