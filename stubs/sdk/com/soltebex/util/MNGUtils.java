// Stand-in for the SolteBex (MAdvertise) ad SDK: helpers its debug view uses.
package com.soltebex.util;

import android.content.Context;

public final class MNGUtils {

	private MNGUtils() {
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * True when the named class can be loaded, i.e. that mediation library is in the app.
	 */
	public static boolean isClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
