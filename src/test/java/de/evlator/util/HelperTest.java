package de.evlator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@Test
	public void splitKeepsEmptyParts() {
		assertArrayEquals(new String[] { "1000", "400" }, Helper.split("1000:400", ':'));
		assertArrayEquals(new String[] { "a", "", "" }, Helper.split("a::", ':'));
		assertArrayEquals(new String[] { "" }, Helper.split("", ':'));
	}

	@Test
	public void selectSkipsEmptyOrNullAndGivesNullWhenNoneLeft() {
		assertEquals("b", Helper.selectNotEmpty(null, "", "b"));
		assertNull(Helper.selectNotEmpty(""));
		assertEquals("", Helper.selectNotNull(null, "", "b"));
		assertNull(Helper.selectNotNull(new String[2]));
	}

	@Test
	public void mangleSearchStringCollapsesRunsAndGivesNullForBlank() {
		assertEquals("a b*c", Helper.mangleSearchString("  a \t b***c ", false));
		assertEquals("tatort*", Helper.mangleSearchString("tatort", true));
		assertNull(Helper.mangleSearchString(" \n ", true));
		assertNull(Helper.mangleSearchString(null, false));
	}

	@Test
	public void resizeFromRightFreesTheFrontAndKeepsArraysOfEqualLength() {
		assertArrayEquals(new long[] { 0, 10, 20 }, Helper.resizeFromRight(new long[] { 10, 20 }, 3));
		assertArrayEquals(new int[] { 20 }, Helper.resizeFromRight(new int[] { 10, 20 }, 1));
		final String[] words = { "a", "b" };
		assertSame(words, Helper.resize(words, 2));
		assertArrayEquals(new String[] { "a" }, Helper.resize(words, 1));
	}

	@Test
	public void growAlignedGrowsToMultiplesOf16OnlyWhenTooShort() {
		final int[] grown = Helper.growAligned(Helper.EMPTY_INT_ARRAY, 1);
		assertEquals(16, grown.length);
		assertSame(grown, Helper.growAligned(grown, 16));
		assertEquals(32, Helper.growAligned(grown, 17).length);
	}
}
