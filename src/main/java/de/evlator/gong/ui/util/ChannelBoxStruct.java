package de.evlator.gong.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * A channel name laid out to fit a box: on one line at the normal size if it fits, else at the small size over
 * at most two lines; text still too wide fades out at the box's right edge. Centred in the box.
 */
public class ChannelBoxStruct {

	private static final int MAX_LINES = 2;

	private final float mTextSizeNormal;
	private final float mTextSizeSmall;
	private final float mBoxWidth;
	private final float mBoxHeight;
	private final float mPad;
	private final float mShaderStrength;
	private final float mLineHeightMultiplier;

	private StaticLayout mLayout;
	private float mTextSize;
	private float mLeft;
	private float mTop;
	private boolean mFade;

	/**
	 * @param shaderStrength width of the fade at the right edge, in pixels
	 */
	public ChannelBoxStruct(float textSizeNormal, float textSizeSmall, float boxWidth, float boxHeight, float pad, float shaderStrength, float lineHeightMultiplier) {
		mTextSizeNormal = textSizeNormal;
		mTextSizeSmall = textSizeSmall;
		mBoxWidth = boxWidth;
		mBoxHeight = boxHeight;
		mPad = pad;
		mShaderStrength = shaderStrength;
		mLineHeightMultiplier = lineHeightMultiplier;
	}

	/**
	 * Drops the layout; getLineCount is then negative until the next update.
	 */
	public void clear() {
		mLayout = null;
	}

	/**
	 * Number of lines laid out, -1 when not laid out (after construction or clear).
	 */
	public int getLineCount() {
		return mLayout == null ? -1 : Math.min(mLayout.getLineCount(), MAX_LINES);
	}

	public void update(String text, TextPaint paint) {
		update(text, paint, false);
	}

	/**
	 * @param small lay the text out at the small size even when it fits at the normal size
	 */
	public void update(String text, TextPaint paint, boolean small) {
		if (text == null) {
			text = "";
		}
		final int width = (int) Math.max(1, mBoxWidth - 2 * mPad);
		final float oldSize = paint.getTextSize();
		mTextSize = mTextSizeNormal;
		paint.setTextSize(mTextSize);
		if (small || paint.measureText(text) > width) {
			mTextSize = mTextSizeSmall;
			paint.setTextSize(mTextSize);
		}
		mLayout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, mLineHeightMultiplier, 0f, false);
		final int lines = getLineCount();
		float widest = 0;
		for (int i = 0; i < lines; i++) {
			widest = Math.max(widest, mLayout.getLineWidth(i));
		}
		mFade = widest > width || mLayout.getLineCount() > MAX_LINES;
		mLeft = mPad;
		mTop = Math.max(0, (mBoxHeight - mLayout.getLineBottom(lines - 1)) / 2f);
		paint.setTextSize(oldSize);
	}

	/**
	 * Draws the laid-out lines with the paint at the chosen size; the canvas origin is the box's top left.
	 */
	public void drawText(Canvas canvas, TextPaint paint) {
		if (mLayout == null) {
			return;
		}
		final float oldSize = paint.getTextSize();
		final Shader oldShader = paint.getShader();
		paint.setTextSize(mTextSize);
		if (mFade && mShaderStrength > 0) {
			final float end = mBoxWidth - 2 * mPad;
			paint.setShader(new LinearGradient(Math.max(0, end - mShaderStrength), 0, end, 0,
					paint.getColor(), paint.getColor() & 0x00FFFFFF, Shader.TileMode.CLAMP));
		}
		canvas.save();
		canvas.clipRect(0, 0, mBoxWidth, mBoxHeight);
		canvas.translate(mLeft, mTop);
		final int lines = getLineCount();
		for (int i = 0; i < lines; i++) {
			canvas.drawText(mLayout.getText(), mLayout.getLineStart(i), mLayout.getLineVisibleEnd(i),
					mLayout.getLineLeft(i), mLayout.getLineBaseline(i), paint);
		}
		canvas.restore();
		paint.setShader(oldShader);
		paint.setTextSize(oldSize);
	}
}
