package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces by font name and style, created once. A font "name" is looked up in the assets as
 * fonts/name-bold.ttf, fonts/name-italic.ttf, fonts/name-bolditalic.ttf for the style, else
 * fonts/name.ttf styled; without an asset the system family of that name is used.
 */
public final class TypefaceCache {

	private static final String[] STYLE_SUFFIX = {"", "-bold", "-italic", "-bolditalic"};
	private static final HashMap<String, Typeface> sByName = new HashMap<>();
	private static final HashMap<Typeface, Typeface[]> sByTypeface = new HashMap<>();

	private TypefaceCache() {
	}

	/**
	 * @param pStyle Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC
	 */
	public static synchronized Typeface getAssetTypeface(Context pContext, String pName, int pStyle) {
		final int tStyle = pStyle & Typeface.BOLD_ITALIC;
		final String tKey = pName + '/' + tStyle;
		Typeface tTypeface = sByName.get(tKey);
		if (tTypeface == null) {
			tTypeface = fromAsset(pContext, "fonts/" + pName + STYLE_SUFFIX[tStyle] + ".ttf");
			if (tTypeface == null) {
				final Typeface tBase = fromAsset(pContext, "fonts/" + pName + ".ttf");
				tTypeface = tBase != null ? Typeface.create(tBase, tStyle) : Typeface.create(pName, tStyle);
			}
			sByName.put(tKey, tTypeface);
		}
		return tTypeface;
	}

	/**
	 * @return the given typeface in the style (null stands for the default typeface)
	 */
	public static synchronized Typeface getAssetTypeface(Context pContext, Typeface pTypeface, int pStyle) {
		final int tStyle = pStyle & Typeface.BOLD_ITALIC;
		final Typeface tBase = pTypeface == null ? Typeface.DEFAULT : pTypeface;
		Typeface[] tStyles = sByTypeface.get(tBase);
		if (tStyles == null) {
			tStyles = new Typeface[4];
			sByTypeface.put(tBase, tStyles);
		}
		if (tStyles[tStyle] == null) {
			tStyles[tStyle] = tBase.getStyle() == tStyle ? tBase : Typeface.create(tBase, tStyle);
		}
		return tStyles[tStyle];
	}

	private static Typeface fromAsset(Context pContext, String pPath) {
		try {
			return Typeface.createFromAsset(pContext.getAssets(), pPath);
		} catch (RuntimeException e) {
			// no such asset
			return null;
		}
	}
}
