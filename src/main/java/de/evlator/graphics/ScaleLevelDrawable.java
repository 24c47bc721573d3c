package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds one image in several resolutions and draws the smallest that is at least as large as
 * the bounds, or the largest when none is. The levels are given from small to large.
 */
public class ScaleLevelDrawable extends Drawable {

	private final Drawable[] mDrawables;

	private Drawable mCurrent;

	public ScaleLevelDrawable(Drawable... pDrawables) {
		if (pDrawables.length == 0) {
			throw new IllegalArgumentException("no drawables");
		}
		mDrawables = pDrawables;
		mCurrent = pDrawables[pDrawables.length - 1];
	}

	/**
	 * All levels, small to large.
	 */
	public Drawable[] getDrawables() {
		return mDrawables;
	}

	@Override
	public Drawable getCurrent() {
		return mCurrent;
	}

	@Override
	protected void onBoundsChange(Rect pBounds) {
		Drawable chosen = mDrawables[mDrawables.length - 1];
		for (Drawable drawable : mDrawables) {
			if (drawable.getIntrinsicWidth() >= pBounds.width() && drawable.getIntrinsicHeight() >= pBounds.height()) {
				chosen = drawable;
				break;
			}
		}
		mCurrent = chosen;
		chosen.setBounds(pBounds);
	}

	@Override
	public void draw(Canvas pCanvas) {
		mCurrent.draw(pCanvas);
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawables[mDrawables.length - 1].getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawables[mDrawables.length - 1].getIntrinsicHeight();
	}

	@Override
	public void setAlpha(int pAlpha) {
		for (Drawable drawable : mDrawables) {
			drawable.setAlpha(pAlpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter pColorFilter) {
		for (Drawable drawable : mDrawables) {
			drawable.setColorFilter(pColorFilter);
		}
	}

	@Override
	public int getOpacity() {
		return mCurrent.getOpacity();
	}
}
