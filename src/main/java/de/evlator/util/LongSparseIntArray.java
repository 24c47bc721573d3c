package de.evlator.util;

import java.util.Arrays;

/**
 * Maps long keys to int values in two parallel arrays sorted by key. Indices run from 0 to
 * size() - 1 in ascending key order.
 */
public class LongSparseIntArray {

	private long[] mKeys = new long[8];

	private int[] mValues = new int[8];

	private int mSize;

	public int size() {
		return mSize;
	}

	/**
	 * The index of the key, or a negative number when it is missing.
	 */
	public int indexOfKey(long pKey) {
		return Arrays.binarySearch(mKeys, 0, mSize, pKey);
	}

	public long keyAt(int pIndex) {
		checkIndex(pIndex);
		return mKeys[pIndex];
	}

	public int valueAt(int pIndex) {
		checkIndex(pIndex);
		return mValues[pIndex];
	}

	/**
	 * Replaces the value at the index and returns the previous one.
	 */
	public int putValueAt(int pIndex, int pValue) {
		checkIndex(pIndex);
		final int previous = mValues[pIndex];
		mValues[pIndex] = pValue;
		return previous;
	}

	public int get(long pKey, int pDefault) {
		final int index = indexOfKey(pKey);
		return index >= 0 ? mValues[index] : pDefault;
	}

	public void put(long pKey, int pValue) {
		int index = indexOfKey(pKey);
		if (index >= 0) {
			mValues[index] = pValue;
			return;
		}
		index = ~index;
		if (mSize == mKeys.length) {
			final int capacity = mSize * 2;
			mKeys = Arrays.copyOf(mKeys, capacity);
			mValues = Arrays.copyOf(mValues, capacity);
		}
		System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
		System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
		mKeys[index] = pKey;
		mValues[index] = pValue;
		mSize++;
	}

	/**
	 * Removes the key if present.
	 */
	public void delete(long pKey) {
		final int index = indexOfKey(pKey);
		if (index >= 0) {
			removeAt(index);
		}
	}

	/**
	 * Removes the entry at the index; later entries move down by one.
	 */
	public void removeAt(int pIndex) {
		checkIndex(pIndex);
		System.arraycopy(mKeys, pIndex + 1, mKeys, pIndex, mSize - pIndex - 1);
		System.arraycopy(mValues, pIndex + 1, mValues, pIndex, mSize - pIndex - 1);
		mSize--;
	}

	public void clear() {
		mSize = 0;
	}

	private void checkIndex(int pIndex) {
		if (pIndex < 0 || pIndex >= mSize) {
			throw new ArrayIndexOutOfBoundsException("index " + pIndex + ", size " + mSize);
		}
	}
}
