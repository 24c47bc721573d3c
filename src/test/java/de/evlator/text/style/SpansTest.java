package de.evlator.text.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpansTest {

	@Test
	public void characterSpansChangeThePaint() {
		final TextPaint paint = new TextPaint();
		new ColorSpan(0xffd20059).updateDrawState(paint);
		new TextSizeSpan(24.5f).updateMeasureState(paint);
		new FakeBoldSpan().updateDrawState(paint);
		assertEquals(0xffd20059, paint.getColor());
		assertEquals(24.5f, paint.getTextSize(), 0f);
		assertTrue(paint.isFakeBoldText());

		final TextPaint plain = new TextPaint();
		new TypefaceSpan(null).updateDrawState(plain);
		assertEquals(null, plain.getTypeface());
		new TypefaceSpan(Typeface.SERIF).updateDrawState(plain);
		assertSame(Typeface.SERIF, plain.getTypeface());
	}

	@Test
	public void textStyleSpanKeepsTheBoldOfTheText() {
		final TextPaint paint = new TextPaint();
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		new TextStyleSpan(Typeface.SERIF).updateDrawState(paint);
		assertEquals(Typeface.BOLD, paint.getTypeface().getStyle() | (paint.isFakeBoldText() ? Typeface.BOLD : 0));

		final TextPaint regular = new TextPaint();
		new TextStyleSpan(Typeface.SERIF).updateDrawState(regular);
		assertSame(Typeface.SERIF, regular.getTypeface());
		assertFalse(regular.isFakeBoldText());
	}

	@Test
	public void paragraphLineHeightSpanSetsTheLineHeight() {
		final Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
		metrics.top = -24;
		metrics.ascent = -20;
		metrics.descent = 6;
		metrics.bottom = 8;
		new ParagraphLineHeightSpan(10).chooseHeight("\n", 0, 1, 0, 0, metrics);
		assertEquals(10, metrics.descent - metrics.ascent);
		assertEquals(10, metrics.bottom - metrics.top);
	}
}
