package de.evlator.util;

import java.util.Arrays;

/**
 * A set of ints kept sorted in one array, found by binary search.
 */
public class IntSet {

	private int[] mValues;

	private int mSize;

	private final int mGrowBy;

	public IntSet() {
		this(8, 8);
	}

	/**
	 * @param pCapacity
	 *            Room reserved at once.
	 * @param pGrowBy
	 *            Minimum number of slots added when full.
	 */
	public IntSet(int pCapacity, int pGrowBy) {
		mValues = new int[pCapacity];
		mGrowBy = Math.max(1, pGrowBy);
	}

	/**
	 * @return false when the value was already in the set.
	 */
	public boolean add(int pValue) {
		int index = Arrays.binarySearch(mValues, 0, mSize, pValue);
		if (index >= 0) {
			return false;
		}
		index = ~index;
		if (mSize == mValues.length) {
			mValues = Arrays.copyOf(mValues, mSize + Math.max(mGrowBy, mSize / 2));
		}
		System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
		mValues[index] = pValue;
		mSize++;
		return true;
	}

	public boolean has(int pValue) {
		return Arrays.binarySearch(mValues, 0, mSize, pValue) >= 0;
	}

	public void clear() {
		mSize = 0;
	}
}
