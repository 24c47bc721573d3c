package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Switches to a typeface but keeps the bold and italic style the text already has: the typeface's
 * own style and the text's are combined, and what the typeface cannot draw is faked (thicker
 * strokes, slanted glyphs). A null typeface leaves the text unchanged.
 */
public class TextStyleSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	public TextStyleSpan(Typeface pTypeface) {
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
		if (mTypeface == null) {
			return;
		}
		final Typeface old = pPaint.getTypeface();
		final int wanted = (old != null ? old.getStyle() : Typeface.NORMAL) | mTypeface.getStyle();
		final Typeface typeface = wanted == mTypeface.getStyle() ? mTypeface : Typeface.create(mTypeface, wanted);
		final int fake = wanted & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			pPaint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			pPaint.setTextSkewX(-0.25f);
		}
		pPaint.setTypeface(typeface);
	}
}
