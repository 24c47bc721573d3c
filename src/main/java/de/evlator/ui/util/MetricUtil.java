package de.evlator.ui.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversion for the display the context belongs to.
 */
public final class MetricUtil {

	private MetricUtil() {
	}

	public static float dpToPx(float pDp, Context pContext) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, pContext.getResources().getDisplayMetrics());
	}
}
