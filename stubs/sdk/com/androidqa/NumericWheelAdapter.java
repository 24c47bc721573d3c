// Stand-in for the wheel picker library's number adapter (com.androidqa); written from its one caller.
package com.androidqa;

import java.util.Locale;

/**
 * Wheel items for the numbers from a minimum to a maximum, formatted with a format string.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int aMin;
	private final int aMax;
	private final String aFormat;

	public NumericWheelAdapter(int pMin, int pMax, String pFormat) {
		aMin = pMin;
		aMax = pMax;
		aFormat = pFormat;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, aMax - aMin + 1);
	}

	@Override
	protected CharSequence getItemText(int pIndex) {
		final int tValue = aMin + pIndex;
		return aFormat == null ? Integer.toString(tValue) : String.format(Locale.ROOT, aFormat, tValue);
	}
}
