/*
 * Caches Strings built from char-buffer ranges in a fixed table of 512 slots, so repeated equal
 * text reuses one instance. A matching slot is returned; otherwise a new String replaces the
 * slot's entry.
 */
package de.evlator.json;

final class StringPool {
	private final String[] pool = new String[1 << 9];

	private static boolean contentEquals(final String string, final char[] buffer, final int offset, final int count) {
		if (string.length() != count) {
			return false;
		}
		for (int pos = 0; pos < count; ++pos) {
			if (buffer[offset + pos] != string.charAt(pos)) {
				return false;
			}
		}
		return true;
	}

	public String get(final char[] buffer, final int start, final int count) {
		int hash = 0;
		for (int pos = start, end = start + count; pos < end; ++pos) {
			hash = hash * 31 + buffer[pos];
		}
		// Mixes high hash bits into low ones; the mask then needs the table length to be a power
		// of two.
		hash = (hash ^ (hash >>> 12) ^ (hash >>> 20));
		hash = (hash ^ (hash >>> 4) ^ (hash >>> 7)) & (pool.length - 1);

		String result = pool[hash];
		if (result == null || !contentEquals(result, buffer, start, count)) {
			result = new String(buffer, start, count);
			pool[hash] = result;
		}
		return result;
	}
}
