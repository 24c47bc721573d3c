package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Thickens the strokes of the current typeface instead of switching to a bold one.
 */
public class FakeBoldSpan extends MetricAffectingSpan {

	@Override
	public void updateDrawState(TextPaint pPaint) {
		pPaint.setFakeBoldText(true);
	}

	@Override
	public void updateMeasureState(TextPaint pPaint) {
		pPaint.setFakeBoldText(true);
	}
}
