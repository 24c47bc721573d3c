package de.evlator.util;

import android.graphics.drawable.Drawable;

/**
 * Drawable helpers, reached through {@link #INSTANCE}.
 */
public final class DrawableUtils {

	public static final DrawableUtils INSTANCE = new DrawableUtils();

	private DrawableUtils() {
	}

	/**
	 * Gives a drawable without bounds its intrinsic size, so it draws when used directly (for
	 * example in a span or on a canvas) and not only through a view that sets bounds.
	 */
	public void fixDrawable(Drawable pDrawable) {
		if (pDrawable != null && pDrawable.getBounds().isEmpty()) {
			final int width = pDrawable.getIntrinsicWidth();
			final int height = pDrawable.getIntrinsicHeight();
			if (width > 0 && height > 0) {
				pDrawable.setBounds(0, 0, width, height);
			}
		}
	}
}
