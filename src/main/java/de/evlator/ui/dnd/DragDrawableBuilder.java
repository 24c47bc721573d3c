/*
 * Snapshots a view into a bitmap-backed drawable that serves as a drag shadow. build draws the
 * view as it is now into a bitmap and sets the drawable to the enabled state. The drawable
 * stretches that bitmap over its bounds. Its paint alpha combines any alpha set on it with a faint
 * or strong level, chosen by whether its state holds state_enabled.
 */
package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Builds the drag shadow of a view: a snapshot of the view as it is drawn now. The shadow is
 * stateful: without {@code state_enabled} it is drawn faint, so a drag handler can show that a
 * drop would do nothing.
 */
public final class DragDrawableBuilder {

	static final int ALPHA_ENABLED = 0xE0;
	static final int ALPHA_DISABLED = 0x60;

	private DragDrawableBuilder() {
	}

	public static Drawable build(View pView) {
		// createBitmap rejects a zero size, so a view not yet laid out gives a blank 1x1 snapshot.
		final int tWidth = Math.max(1, pView.getWidth());
		final int tHeight = Math.max(1, pView.getHeight());
		final Bitmap tBitmap = Bitmap.createBitmap(tWidth, tHeight, Bitmap.Config.ARGB_8888);
		final Canvas tCanvas = new Canvas(tBitmap);
		// View.draw paints the content at its scroll offset, so shifting back puts the visible
		// part at the bitmap's origin.
		tCanvas.translate(-pView.getScrollX(), -pView.getScrollY());
		pView.draw(tCanvas);
		final ShadowDrawable tDrawable = new ShadowDrawable(tBitmap);
		tDrawable.setState(DragAdapter.ENABLED_STATE_SET);
		return tDrawable;
	}

	static final class ShadowDrawable extends Drawable {

		private final Bitmap aBitmap;
		private final Paint aPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private int aAlpha = 0xFF;
		private boolean aEnabled = true;

		ShadowDrawable(Bitmap pBitmap) {
			aBitmap = pBitmap;
		}

		@Override
		public void draw(Canvas pCanvas) {
			// For example, alpha 128 while enabled gives 128 * 224 / 255 = 112; full alpha while
			// disabled gives 96.
			aPaint.setAlpha(aAlpha * (aEnabled ? ALPHA_ENABLED : ALPHA_DISABLED) / 0xFF);
			pCanvas.drawBitmap(aBitmap, null, getBounds(), aPaint);
		}

		@Override
		public boolean isStateful() {
			return true;
		}

		@Override
		protected boolean onStateChange(int[] pState) {
			boolean tEnabled = false;
			for (int tState : pState) {
				if (tState == android.R.attr.state_enabled) {
					tEnabled = true;
					break;
				}
			}
			// An unchanged enabled flag means no redraw is needed.
			if (tEnabled == aEnabled) {
				return false;
			}
			aEnabled = tEnabled;
			invalidateSelf();
			return true;
		}

		@Override
		public int getIntrinsicWidth() {
			return aBitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return aBitmap.getHeight();
		}

		@Override
		public void setAlpha(int pAlpha) {
			aAlpha = pAlpha;
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter pFilter) {
			aPaint.setColorFilter(pFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
