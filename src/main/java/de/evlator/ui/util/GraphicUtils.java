package de.evlator.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmaps from drawables, and scale factors for fitting images into boxes.
 */
public final class GraphicUtils {

	private GraphicUtils() {
	}

	/**
	 * @return the drawable as a bitmap of its intrinsic size (its own bitmap for a
	 *         BitmapDrawable), or null when it has no size
	 */
	public static Bitmap createBitmapFromDrawable(Drawable pDrawable) {
		if (pDrawable instanceof BitmapDrawable && ((BitmapDrawable) pDrawable).getBitmap() != null) {
			return ((BitmapDrawable) pDrawable).getBitmap();
		}
		return render(pDrawable, pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight());
	}

	/**
	 * @return the drawable as a bitmap of the notification large icon size, fitted in and
	 *         centered
	 */
	public static Bitmap createBitmapFromDrawableForBigPictureIcon(Context pContext, Drawable pDrawable) {
		final Resources tResources = pContext.getResources();
		final int tWidth = tResources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
		final int tHeight = tResources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		return render(pDrawable, tWidth, tHeight);
	}

	private static Bitmap render(Drawable pDrawable, int pWidth, int pHeight) {
		if (pWidth <= 0 || pHeight <= 0) {
			return null;
		}
		final Bitmap tBitmap = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
		final Rect tOld = new Rect(pDrawable.getBounds());
		int tDrawWidth = pWidth;
		int tDrawHeight = pHeight;
		if (pDrawable.getIntrinsicWidth() > 0 && pDrawable.getIntrinsicHeight() > 0) {
			final float tScale = measureScale(pWidth, pHeight, pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight());
			tDrawWidth = Math.round(pDrawable.getIntrinsicWidth() * tScale);
			tDrawHeight = Math.round(pDrawable.getIntrinsicHeight() * tScale);
		}
		final int tLeft = (pWidth - tDrawWidth) / 2;
		final int tTop = (pHeight - tDrawHeight) / 2;
		pDrawable.setBounds(tLeft, tTop, tLeft + tDrawWidth, tTop + tDrawHeight);
		pDrawable.draw(new Canvas(tBitmap));
		pDrawable.setBounds(tOld);
		return tBitmap;
	}

	/**
	 * @return the largest scale at which a source of the given size fits into the box
	 */
	public static float measureScale(float pBoxWidth, float pBoxHeight, float pWidth, float pHeight) {
		if (pWidth <= 0 || pHeight <= 0) {
			return 1f;
		}
		return Math.min(pBoxWidth / pWidth, pBoxHeight / pHeight);
	}

	/**
	 * @return the smallest scale at which a source of the given size covers the box
	 */
	public static float measureScaleOverscan(float pBoxWidth, float pBoxHeight, float pWidth, float pHeight) {
		if (pWidth <= 0 || pHeight <= 0) {
			return 1f;
		}
		return Math.max(pBoxWidth / pWidth, pBoxHeight / pHeight);
	}
}
