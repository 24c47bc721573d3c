package de.evlator.text.style;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

/**
 * Gives the lines of the paragraph it covers a fixed height in pixels, e.g. to turn an empty line
 * between two paragraphs into a smaller gap. The top of each line stays where it is.
 */
public class ParagraphLineHeightSpan implements LineHeightSpan {

	private final int mHeight;

	public ParagraphLineHeightSpan(int pHeightInPixels) {
		mHeight = pHeightInPixels;
	}

	@Override
	public void chooseHeight(CharSequence pText, int pStart, int pEnd, int pSpanStartV, int pLineHeight, Paint.FontMetricsInt pMetrics) {
		pMetrics.descent = pMetrics.ascent + mHeight;
		pMetrics.bottom = pMetrics.descent;
		pMetrics.top = pMetrics.ascent;
	}
}
