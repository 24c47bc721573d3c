/*
 * Keeps keys sorted in mKeys, with each value at the same index in mValues. get, put and remove
 * find the slot by binary search over the first mSize keys, and put shifts later entries right to
 * insert.
 */
package de.evlator.util;

import java.util.Arrays;

/**
 * Maps short keys to objects in two parallel arrays sorted by key.
 */
public class ShortSparseArray<E> {

	private short[] mKeys = new short[8];

	private Object[] mValues = new Object[8];

	private int mSize;

	/**
	 * The value for the key, or null.
	 */
	@SuppressWarnings("unchecked")
	public E get(short pKey) {
		final int index = indexOfKey(pKey);
		return index >= 0 ? (E) mValues[index] : null;
	}

	public void put(short pKey, E pValue) {
		int index = indexOfKey(pKey);
		if (index >= 0) {
			mValues[index] = pValue;
			return;
		}
		// Turns the negative search result into the insertion point: with keys [2, 5], key 3 gives
		// -2, so index 1.
		index = ~index;
		if (mSize == mKeys.length) {
			// Doubling never yields zero because the arrays start with 8 slots.
			mKeys = Arrays.copyOf(mKeys, mSize * 2);
			mValues = Arrays.copyOf(mValues, mSize * 2);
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
	public void remove(short pKey) {
		final int index = indexOfKey(pKey);
		if (index >= 0) {
			System.arraycopy(mKeys, index + 1, mKeys, index, mSize - index - 1);
			System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
			// Clears the freed last slot so the removed value is no longer referenced.
			mValues[--mSize] = null;
		}
	}

	private int indexOfKey(short pKey) {
		return Arrays.binarySearch(mKeys, 0, mSize, pKey);
	}
}
