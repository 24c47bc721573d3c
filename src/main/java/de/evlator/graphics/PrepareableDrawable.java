package de.evlator.graphics;

import android.graphics.drawable.Drawable;

/**
 * A drawable whose content may have to be loaded before it can draw.
 */
public abstract class PrepareableDrawable extends Drawable {

	/**
	 * True when the content is there and draw() will show it.
	 */
	public abstract boolean canDraw();

	/**
	 * Loads the content or queues it for loading.
	 *
	 * @return false when the content can never be drawn.
	 */
	public abstract boolean prepare();

	/**
	 * True when the pixel at the point, in bounds coordinates, is fully opaque.
	 */
	public abstract boolean isOpaqueAt(float pX, float pY);
}
