package de.evlator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SparseArraysTest {

	@Test
	public void longSparseIntArrayKeepsKeysSortedThroughPutsAndRemovals() {
		final LongSparseIntArray times = new LongSparseIntArray();
		for (long id = 20; id > 0; id--) {
			times.put(id * 1_000_000_000L, (int) id);
		}
		times.put(5_000_000_000L, 55);
		assertEquals(20, times.size());
		assertEquals(1_000_000_000L, times.keyAt(0));
		assertEquals(55, times.get(5_000_000_000L, -2));

		final int index = times.indexOfKey(3_000_000_000L);
		assertEquals(3, times.putValueAt(index, 30));
		times.removeAt(0);
		times.delete(20_000_000_000L);
		times.delete(7L);
		assertEquals(18, times.size());
		assertEquals(2_000_000_000L, times.keyAt(0));
		assertEquals(30, times.valueAt(1));
		assertTrue(times.indexOfKey(20_000_000_000L) < 0);
		assertEquals(-2, times.get(1_000_000_000L, -2));
	}

	@Test
	public void shortSparseArrayRemovesOnlyTheGivenKey() {
		final ShortSparseArray<String> cache = new ShortSparseArray<>();
		for (short key = -10; key <= 10; key++) {
			cache.put(key, "v" + key);
		}
		cache.remove((short) 0);
		assertNull(cache.get((short) 0));
		assertEquals("v-10", cache.get((short) -10));
		assertEquals("v10", cache.get((short) 10));
	}

	@Test
	public void intSetAndArrayGrowFromZeroCapacity() {
		final IntSet set = new IntSet(0, 4);
		for (int i = 9; i >= 0; i--) {
			assertTrue(set.add(i * 7));
		}
		assertFalse(set.add(14));
		assertTrue(set.has(63));
		assertFalse(set.has(8));
		set.clear();
		assertFalse(set.has(0));

		final Array<String> array = new Array<>(0, 4);
		for (int i = 0; i < 10; i++) {
			array.push("s" + i);
		}
		assertEquals(10, array.size());
		assertEquals("s9", array.get(9));
	}
}
