package de.evlator.util;

import java.util.Arrays;

/**
 * A growable list of objects that only appends.
 */
public class Array<T> {

	private Object[] mValues;

	private int mSize;

	private final int mGrowBy;

	/**
	 * @param pCapacity
	 *            Room reserved at once.
	 * @param pGrowBy
	 *            Minimum number of slots added when full.
	 */
	public Array(int pCapacity, int pGrowBy) {
		mValues = new Object[pCapacity];
		mGrowBy = Math.max(1, pGrowBy);
	}

	public int size() {
		return mSize;
	}

	@SuppressWarnings("unchecked")
	public T get(int pIndex) {
		if (pIndex < 0 || pIndex >= mSize) {
			throw new IndexOutOfBoundsException("index " + pIndex + ", size " + mSize);
		}
		return (T) mValues[pIndex];
	}

	public void push(T pValue) {
		if (mSize == mValues.length) {
			mValues = Arrays.copyOf(mValues, mSize + Math.max(mGrowBy, mSize / 2));
		}
		mValues[mSize++] = pValue;
	}
}
