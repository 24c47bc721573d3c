package de.evlator.widget.util;

import android.content.Context;
import android.graphics.Typeface;

import de.evlator.ui.util.TypefaceCache;

/**
 * Typefaces of the app's font families by weight code.
 */
public final class TypefaceUtil {

	private TypefaceUtil() {
	}

	/**
	 * The family's face for a weight code whose hundreds digit is the CSS weight in hundreds:
	 * 1424 is weight 400 (regular), 1724 weight 700 (bold). Weights from 600 on give the bold face.
	 */
	public static Typeface getTypeface(Context pContext, String pFamily, int pWeightCode) {
		final int weight = (pWeightCode / 100 % 10) * 100;
		return TypefaceCache.getAssetTypeface(pContext, pFamily, weight >= 600 ? Typeface.BOLD : Typeface.NORMAL);
	}
}
