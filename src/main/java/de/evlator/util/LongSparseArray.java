package de.evlator.util;

/**
 * Objects by long key, sorted by key; the platform implementation.
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
