// Stand-in for the wheel picker library's array adapter (com.androidqa); written from its one caller.
package com.androidqa;

/**
 * Wheel items from an array, shown by their toString.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] aItems;

	@SafeVarargs
	public ArrayWheelAdapter(T... pItems) {
		aItems = pItems;
	}

	@Override
	public int getItemsCount() {
		return aItems.length;
	}

	@Override
	protected CharSequence getItemText(int pIndex) {
		final T tItem = aItems[pIndex];
		return tItem instanceof CharSequence ? (CharSequence) tItem : String.valueOf(tItem);
	}
}
