package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets the text size in pixels; unlike AbsoluteSizeSpan the size may be fractional.
 */
public class TextSizeSpan extends MetricAffectingSpan {

	private final float mSize;

	public TextSizeSpan(float pSizeInPixels) {
		mSize = pSizeInPixels;
	}

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setTextSize(mSize);
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		pPaint.setTextSize(mSize);
	}
}
