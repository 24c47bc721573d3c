package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the text in a given typeface object (the platform span takes only a family name before
 * API 28). A null typeface leaves the text unchanged.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	public TypefaceSpan(Typeface pTypeface) {
		mTypeface = pTypeface;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		apply(pPaint);
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		apply(pPaint);
	}

	private void apply(TextPaint pPaint) {
		if (mTypeface != null) {
			pPaint.setTypeface(mTypeface);
		}
	}
}
