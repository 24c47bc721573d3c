package de.evlator.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * A text broken into lines for drawing on a canvas, kept between draws. Lines break at spaces,
 * after hyphens, at soft hyphens (shown as '-') and at line feeds; a word wider than the line is
 * broken between characters. Text beyond the last allowed line is cut: the last line then either
 * fades out over its last pixels or ends with an ellipsis.
 * <p>
 * {@link #getLineCount()} is -1 until {@link #update} has run and again after {@link #clear()},
 * which is how the views see that the text must be laid out anew.
 */
public class TextStruct {

	private final ArrayList<String> aLines = new ArrayList<>();
	private int aLineCount = -1;
	private int aWidth;
	private boolean aFadeLast;
	private float aFadeStrength;

	public int getLineCount() {
		return aLineCount;
	}

	/**
	 * Forgets the layout; the line count becomes -1.
	 */
	public void clear() {
		aLines.clear();
		aLineCount = -1;
		aFadeLast = false;
	}

	/**
	 * Lays the text out.
	 *
	 * @param pText         the text, may be null (no lines)
	 * @param pWidth        the line width in pixels
	 * @param pMaxLines     the most lines to use
	 * @param pFade         true to fade out a cut last line over pFadeStrength pixels, false to end
	 *                      it with an ellipsis
	 * @param pFadeStrength width of the fade in pixels
	 * @param pPaint        the paint the text will be drawn with
	 */
	public void update(CharSequence pText, int pWidth, int pMaxLines, boolean pFade, float pFadeStrength, Paint pPaint) {
		aLines.clear();
		aFadeLast = false;
		aWidth = pWidth;
		aFadeStrength = pFadeStrength;
		aLineCount = 0;
		if (pText == null || pWidth <= 0 || pMaxLines <= 0) {
			return;
		}
		final String tText = pText.toString();
		final int tLength = tText.length();
		int tPos = 0;
		while (true) {
			while (tPos < tLength && tText.charAt(tPos) == ' ') {
				tPos++;
			}
			if (tPos >= tLength) {
				break;
			}
			if (aLines.size() == pMaxLines - 1) {
				// last line: takes the rest if it fits, else is cut
				final int tNewLine = tText.indexOf('\n', tPos);
				final String tRest = visible(tText, tPos, tNewLine < 0 ? tLength : tNewLine, false);
				final boolean tMore = tNewLine >= 0 && !tText.substring(tNewLine).trim().isEmpty();
				if (!tMore && pPaint.measureText(tRest) <= pWidth) {
					aLines.add(tRest);
				} else {
					aLines.add(cut(tRest, pWidth, pFade, pPaint));
					aFadeLast = pFade;
				}
				break;
			}
			tPos = nextLine(tText, tPos, pWidth, pPaint);
		}
		aLineCount = aLines.size();
	}

	/**
	 * Adds the line starting at pStart and returns where the next one starts.
	 */
	private int nextLine(String pText, int pStart, int pWidth, Paint pPaint) {
		final int tLength = pText.length();
		String tFit = null;
		int tFitNext = -1;
		for (int i = pStart; i <= tLength; i++) {
			final char c = i == tLength ? '\n' : pText.charAt(i);
			final int tEnd;
			final boolean tHyphen;
			if (c == ' ' || c == '\n') {
				tEnd = i;
				tHyphen = false;
			} else if (c == '-') {
				tEnd = i + 1;
				tHyphen = false;
			} else if (c == TextLayoutHelper.SOFT_HYPHEN) {
				tEnd = i;
				tHyphen = true;
			} else {
				continue;
			}
			final String tCandidate = visible(pText, pStart, tEnd, tHyphen);
			if (pPaint.measureText(tCandidate) > pWidth) {
				break;
			}
			tFit = tCandidate;
			tFitNext = i + 1;
			if (c == '\n') {
				break;
			}
		}
		if (tFit == null) {
			// The first word alone is too wide: break it between characters, at least one.
			int tEnd = pStart + 1;
			while (tEnd < tLength && pPaint.measureText(visible(pText, pStart, tEnd + 1, false)) <= pWidth) {
				tEnd++;
			}
			tFit = visible(pText, pStart, tEnd, false);
			tFitNext = tEnd;
		}
		aLines.add(tFit);
		return tFitNext;
	}

	private static String cut(String pLine, int pWidth, boolean pFade, Paint pPaint) {
		final float tWidth = pFade ? pWidth : pWidth - pPaint.measureText(TextLayoutHelper.ELLIPSIS_SEQ);
		int tCount = pLine.length();
		while (tCount > 0 && pPaint.measureText(pLine, 0, tCount) > tWidth) {
			tCount--;
		}
		if (pFade) {
			return pLine.substring(0, tCount);
		}
		while (tCount > 0 && pLine.charAt(tCount - 1) == ' ') {
			tCount--;
		}
		return pLine.substring(0, tCount) + TextLayoutHelper.ELLIPSIS;
	}

	/**
	 * The shown text of a range: without soft hyphens and trailing spaces, with '-' appended when
	 * the line breaks at a soft hyphen.
	 */
	private static String visible(String pText, int pStart, int pEnd, boolean pHyphen) {
		final StringBuilder tBuilder = new StringBuilder(pEnd - pStart + 1);
		for (int i = pStart; i < pEnd; i++) {
			final char c = pText.charAt(i);
			if (c != TextLayoutHelper.SOFT_HYPHEN) {
				tBuilder.append(c);
			}
		}
		int tLength = tBuilder.length();
		while (tLength > 0 && tBuilder.charAt(tLength - 1) == ' ') {
			tLength--;
		}
		tBuilder.setLength(tLength);
		if (pHyphen) {
			tBuilder.append('-');
		}
		return tBuilder.toString();
	}

	/**
	 * Draws every line, the first on the baseline pY, each next one pLineHeight lower.
	 */
	public void drawText(Canvas pCanvas, float pX, float pY, float pLineHeight, Paint pPaint) {
		for (int i = 0; i < aLines.size(); i++) {
			drawLine(pCanvas, pX, pY + pLineHeight * i, i, pPaint);
		}
	}

	/**
	 * Draws one line on the baseline pY.
	 */
	public void drawLine(Canvas pCanvas, float pX, float pY, int pLine, Paint pPaint) {
		final String tLine = aLines.get(pLine);
		if (aFadeLast && pLine == aLines.size() - 1 && aFadeStrength > 0) {
			final Shader tOld = pPaint.getShader();
			final int tColor = pPaint.getColor();
			pPaint.setShader(new LinearGradient(pX + aWidth - aFadeStrength, 0, pX + aWidth, 0, tColor, tColor & 0x00FFFFFF, Shader.TileMode.CLAMP));
			pCanvas.drawText(tLine, pX, pY, pPaint);
			pPaint.setShader(tOld);
		} else {
			pCanvas.drawText(tLine, pX, pY, pPaint);
		}
	}

	public float getTextLineWidth(int pLine, Paint pPaint) {
		return pPaint.measureText(aLines.get(pLine));
	}

	public void getTextBounds(int pLine, Paint pPaint, Rect pBounds) {
		final String tLine = aLines.get(pLine);
		pPaint.getTextBounds(tLine, 0, tLine.length(), pBounds);
	}
}
